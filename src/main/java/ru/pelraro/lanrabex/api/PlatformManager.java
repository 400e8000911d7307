package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;
import ru.pelraro.lanrabex.service.IdException;

/**
 * Push platform of the application (a separate module loaded by class name, or set with
 * NotificationFactory.setPlatformManagers): push token, advertising id and install referrer.
 */
public interface PlatformManager {

    /**
     * Result of an asynchronous platform call
     *
     * @param <T> type of the result
     */
    interface OnResultListener<T> {
        /**
         * @param result result of the call
         */
        void onSuccess(@NonNull T result);

        /**
         * @param error cause of the failure
         */
        void onFailure(@NonNull Exception error);
    }

    /**
     * @param context application context
     * @return true when the platform services are present on the device
     */
    boolean isPlatformAvailable(@NonNull Context context);

    /**
     * Turn the platform on for the application.
     *
     * @param context application context
     */
    void enable(@NonNull Context context);

    /**
     * @param context application context
     * @return advertising id or null when the platform has none
     * @throws IOException when the platform services cannot be reached
     */
    @Nullable
    String getAdvertisingId(@NonNull Context context) throws IOException;

    /**
     * @param context application context
     * @return platform specific status of the platform services, or null
     */
    @Nullable
    String getStatus(@NonNull Context context);

    /**
     * Obtain the push token; the result arrives at the listener.
     *
     * @param context application context
     * @param senderId sender the token is issued for
     * @param tokenResultListener result listener
     */
    void getToken(@NonNull Context context, @NonNull String senderId,
                  @NonNull OnResultListener<String> tokenResultListener);

    /**
     * Delete the push token; the next token obtained is a new one.
     *
     * @param context application context
     * @throws IdException when the platform fails to delete the token
     */
    void deleteToken(@NonNull Context context) throws IdException;

    /**
     * @return platform name: "huawei", "firebase", "rustore" or "unknown"
     */
    @NonNull
    String getName();

    /**
     * @return install referrer client of the platform
     */
    @NonNull
    PlatformInstallReferrerClient getInstallReferrerClient();
}
