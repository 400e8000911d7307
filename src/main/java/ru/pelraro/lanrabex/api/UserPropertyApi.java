package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Sets user properties on the server.
 */
public interface UserPropertyApi {

    /**
     * Result of a user property update
     */
    interface OnResultListener {
        /**
         * Called when the server accepted the properties.
         */
        void onSuccess();

        /**
         * Called when the request failed or the server did not accept the properties.
         *
         * @param error cause of the failure
         */
        void onFailed(@NonNull Throwable error);
    }

    /**
     * Set one user property on the server
     *
     * @param property user property
     * @param listener result listener
     */
    void setUserProperty(@NonNull UserProperty property, @NonNull OnResultListener listener);

    /**
     * Set several user properties on the server in one request
     *
     * @param properties user properties
     * @param listener result listener
     */
    void setUserProperty(@NonNull List<UserProperty> properties, @NonNull OnResultListener listener);
}
