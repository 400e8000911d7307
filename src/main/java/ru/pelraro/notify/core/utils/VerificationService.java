package ru.pelraro.notify.core.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lanrabex.support.DebugLog;

/**
 * Started-service fallback of the keep-alive (below API 26, or when the job cannot start): it runs
 * while owners are registered and stops itself when the last one is released.
 */
public class VerificationService extends Service {

    /**
     * Tag for DebugLog calls.
     */
    private static final String TAG = "VerificationService";

    /**
     * Synchronized because callers may acquire and release from any thread. As a set, an owner
     * acquired twice is held once, so one release frees it.
     */
    private static final Set<Object> owners = Collections.synchronizedSet(new HashSet<>());

    @Nullable
    private static VerificationService instance;

    /**
     * Registers the owner and starts the service.
     */
    public static void acquire(@NonNull Context context, @NonNull Object owner, boolean isNeedToVerifyPush) {
        DebugLog.debug(TAG, "acquire %s (verify push: %s)", owner, isNeedToVerifyPush);
        // Added before the start so that onStartCommand's check sees an owner and does not stop
        // the service at once.
        owners.add(owner);
        try {
            context.startService(new Intent(context, VerificationService.class));
        } catch (RuntimeException e) {
            DebugLog.warn(TAG, "Failed to start service", e);
        }
    }

    /**
     * Releases the owner; the service stops when no owner remains.
     */
    public static void release(@NonNull Object owner) {
        DebugLog.debug(TAG, "release %s", owner);
        owners.remove(owner);
        stopIfUnused();
    }

    /**
     * Releases every owner and stops the service.
     */
    public static void releaseAll() {
        DebugLog.debug(TAG, "releaseAll");
        owners.clear();
        stopIfUnused();
    }

    /**
     * Locks the class, as onCreate and onDestroy do, so instance cannot change between the check
     * and stopSelf.
     */
    private static synchronized void stopIfUnused() {
        if (owners.isEmpty() && instance != null) {
            instance.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (VerificationService.class) {
            instance = this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that arrives after every owner was released stops the service right away.
        stopIfUnused();
        // Not restarted after the process dies, since the owners are held only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (VerificationService.class) {
            instance = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
