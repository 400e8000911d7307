package ru.pelraro.lanrabex.api.installreferrer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Asks a push platform's store for the referrer the application was installed with.
 */
@FunctionalInterface
public interface PlatformInstallReferrerClient {

    /**
     * Receives the install referrer
     */
    interface InstallReferrerListener {
        /**
         * @param referrer install referrer
         * @param properties further install properties of the store, or null
         */
        void onInstallReferrerReceived(@NonNull String referrer, @Nullable Map<String, String> properties);
    }

    /**
     * Request the install referrer; a client without a referrer never calls the listener.
     *
     * @param context application context
     * @param listener receives the referrer
     */
    void getInstallReferrer(@NonNull Context context, @NonNull InstallReferrerListener listener);
}
