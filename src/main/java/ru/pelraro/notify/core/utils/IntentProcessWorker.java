/*
 * Runs named events in the background. enqueueAction packs an action name and primitive parameters
 * into WorkManager input data as a one-time job. doWork later unpacks that data into a Bundle,
 * builds a Message with EventFactory from the matching EventType and posts it through NotifyFacade
 * with postAndWait. The name travels under the ACTION_NAME key beside the parameters, so a
 * parameter with that key is overwritten. The work succeeds only when the message was posted; an
 * unknown or missing name gives failure.
 */
package ru.pelraro.notify.core.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.Map;

import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.support.ColorResolver;
import lanrabex.support.DebugLog;

import ru.pelraro.notify.core.api.NotifyFacade;

public class IntentProcessWorker extends Worker {

    private static final String TAG = "IntentProcessWorker";

    /**
     * Input-data key for the event name; doWork also copies it into the Bundle as an ordinary
     * string extra.
     */
    private static final String ACTION_NAME = "ACTION_NAME";

    public IntentProcessWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * A null or empty name becomes EventType.EMPTY's name, so the work always has a non-empty name
     * and tag.
     */
    public static void enqueueAction(@NonNull Context context, @Nullable String actionName, @Nullable Map<String, Object> params) {
        if (actionName == null || TextUtils.isEmpty(actionName)) {
            actionName = EventType.EMPTY.name();
        }

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(IntentProcessWorker.class);
        Data data = new Data.Builder()
                .putAll(params == null ? Collections.<String, Object>emptyMap() : params)
                .putString(ACTION_NAME, actionName)
                .build();
        builder.setInputData(data);
        // Tagging with the action name lets all queued work for one action be looked up or
        // cancelled by that name.
        builder.addTag(actionName);

        WorkManager.getInstance(context).enqueue(builder.build());
    }

    @NonNull
    @Override
    public final ListenableWorker.Result doWork() {
        DebugLog.log(TAG, "doWork " + getInputData());

        Context context = getApplicationContext();
        String eventType = getInputData().getString(ACTION_NAME);

        Map<String, Object> rawParams = getInputData().getKeyValueMap();
        Bundle bundle = new Bundle();
        // Only String, Integer, Boolean, Byte, Long, Double and Float values are copied; anything
        // else, such as arrays, is logged and skipped.
        for (Map.Entry<String, Object> entry : rawParams.entrySet()) {
            String paramName = entry.getKey();
            Object paramValue;
            if ((paramValue = entry.getValue()) instanceof String) {
                bundle.putString(paramName, (String) paramValue);
            } else if (paramValue instanceof Integer) {
                bundle.putInt(paramName, (Integer) paramValue);
            } else if (paramValue instanceof Boolean) {
                bundle.putBoolean(paramName, (Boolean) paramValue);
            } else if (paramValue instanceof Byte) {
                bundle.putByte(paramName, (Byte) paramValue);
            } else if (paramValue instanceof Long) {
                bundle.putLong(paramName, (Long) paramValue);
            } else if (paramValue instanceof Double) {
                bundle.putDouble(paramName, (Double) paramValue);
            } else if (paramValue instanceof Float) {
                bundle.putFloat(paramName, (Float) paramValue);
            } else {
                DebugLog.warn(TAG, "Skip param = " + entry.toString());
            }
        }

        boolean success;
        if (TextUtils.isEmpty(eventType)) {
            success = false;
        } else {
            DebugLog.logf("IntentProcessHandler", "handle %s (extras: %s)", eventType, ColorResolver.bundleToString(bundle));

            // An IllegalArgumentException, for instance from valueOf when the name matches no
            // constant, marks the work failed rather than retried.
            try {
                Message message = EventFactory.create(EventType.valueOf(eventType), bundle);
                NotifyFacade.initialize(context).postAndWait(message);
                success = true;
            } catch (IllegalArgumentException e) {
                DebugLog.warn("IntentProcessHandler", "there is no type %s in allowed message types", eventType);
                success = false;
            }
        }
        return success ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }

    @Override
    public final void onStopped() {
        DebugLog.log(TAG, "onStopped");
        super.onStopped();
    }
}
