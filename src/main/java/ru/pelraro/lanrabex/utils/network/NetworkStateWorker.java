/*
 * WorkManager task that reacts to a network change by reading the current network info. When some
 * connection exists, it posts a NETWORK_STATE_CHANGED message carrying TRUE through NotifyFacade.
 * No connection yields Result.retry, so WorkManager runs the task again later. Any error while
 * posting yields Result.failure, which is not retried.
 */
package ru.pelraro.lanrabex.utils.network;

import android.content.Context;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.network.NetworkInfo;
import lanrabex.network.NetworkInfoProvider;
import lanrabex.network.NetworkType;
import lanrabex.support.DebugLog;

import ru.pelraro.notify.core.api.NotifyFacade;

public class NetworkStateWorker extends Worker {
    /**
     * TimeUnit.SECONDS.toSeconds converts seconds to seconds, so this value is simply 10.
     */
    public static final long TIMEOUT_SECONDS = TimeUnit.SECONDS.toSeconds(10);

    public static int changeCount;

    public NetworkStateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public final Result doWork() {
        NetworkInfo networkInfo = NetworkInfoProvider.getNetworkInfo(getApplicationContext());
        DebugLog.log("NetworkStateWorker", "Network changed to " + networkInfo.type.name());

        if (networkInfo.type != NetworkType.NONE) {
            try {
                Context context = getApplicationContext();
                Message message = EventFactory.createMessage(EventType.NETWORK_STATE_CHANGED, Boolean.TRUE);
                // Catching Throwable keeps any error from the facade inside the worker and turns
                // it into a terminal failure rather than a crash.
                NotifyFacade.initialize(context).post(message);
            } catch (Throwable t) {
                DebugLog.log("NetworkStateWorker", "failed to process network state change", t);
                return Result.failure();
            }
            return Result.success();
        } else {
            return Result.retry();
        }
    }
}
