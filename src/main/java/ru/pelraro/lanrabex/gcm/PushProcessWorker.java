/*
 * WorkManager worker that converts its input Data to strings and forwards up to three payload
 * fields to the notify core, each through NotifyFacade.postAndWait with the application context:
 * server_info, then fetcher_info, then lanrabex_data together with key. The first two are optional
 * and sent only when non-empty. The result is success only when lanrabex_data was present and
 * posted.
 */
package ru.pelraro.lanrabex.gcm;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.support.DebugLog;

import ru.pelraro.notify.core.api.NotifyFacade;

public class PushProcessWorker extends Worker {
    /**
     * Identifier of this kind of work; no caller relies on its value.
     */
    public static final int WORK_ID = 1;

    public static int workerCount;

    public PushProcessWorker(@NonNull final Context context, @NonNull final WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        boolean messageProcessed = false;

        final Data inputData = getInputData();
        // Data holds typed values, so each is turned into a string with toString, e.g. an Integer
        // 3 becomes "3", and null values stay null.
        Map<String, Object> map = inputData.getKeyValueMap();
        Map<String, String> stringMap = null;
        if (map != null) {
            stringMap = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                stringMap.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
            }
        }

        // stringMap is null only when getKeyValueMap returned null; an empty Data gives an empty
        // map and fails later on the missing lanrabex_data.
        if (stringMap == null) {
            DebugLog.error("GcmMessageProcessor", "wrong message received ('data' is empty)");
        } else {
            String serverInfo = stringMap.get("server_info");
            if (!TextUtils.isEmpty(serverInfo)) {
                Message serverInfoMessage = EventFactory.createMessage(
                        EventType.GCM_SERVER_INFO_RECEIVED,
                        serverInfo
                );

                // NotifyFacade.initialize is called again before each post rather than once, using
                // the application context taken at the top.
                NotifyFacade.initialize(context)
                        .postAndWait(serverInfoMessage);
            }

            String fetcherInfo = stringMap.get("fetcher_info");
            if (!TextUtils.isEmpty(fetcherInfo)) {
                Message fetcherInfoMessage = EventFactory.createMessage(
                        EventType.GCM_FETCHER_INFO_RECEIVED,
                        fetcherInfo
                );

                NotifyFacade.initialize(context)
                        .postAndWait(fetcherInfoMessage);
            }

            String lanrabexData = stringMap.get("lanrabex_data");
            if (TextUtils.isEmpty(lanrabexData)) {
                DebugLog.error("GcmMessageProcessor", "wrong message received (message data is empty)");
            } else {
                DebugLog.debug("GcmMessageProcessor", "message received with text %s", lanrabexData);

                // The key may be absent and is passed as null; NotifyGcmHandler reads only
                // argument 0, the lanrabex_data text.
                String key = stringMap.get("key");

                Message gcmMessage = EventFactory.createMessage(
                        EventType.GCM_MESSAGE_RECEIVED,
                        lanrabexData,
                        key
                );

                NotifyFacade.initialize(context)
                        .postAndWait(gcmMessage);

                // Set only after the main message is posted; the server_info and fetcher_info
                // posts alone do not make the work succeed.
                messageProcessed = true;
            }
        }

        // Failure here means the payload had no lanrabex_data, not that posting failed.
        return messageProcessed ? Result.success() : Result.failure();
    }

    @Override
    public final void onStopped() {
        super.onStopped();
    }
}
