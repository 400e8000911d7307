package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * external interface for work with user properties
 */
public interface UserPropertyController {

    /**
     * commit user properties in library
     *
     * @param properties properties
     * @param listener listener
     */
    void setUserProperty(@NonNull List<UserProperty> properties, @NonNull UserPropertyApi.OnResultListener listener);
}
