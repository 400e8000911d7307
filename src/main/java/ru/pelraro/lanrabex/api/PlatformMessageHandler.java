package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Entry of the SDK for the push platform's messaging service: incoming messages and new tokens
 * are handed to the handler registered with {@link PlatformInternalFactory}.
 */
public interface PlatformMessageHandler {

    /**
     * Called for every data message the platform receives.
     *
     * @param context application context
     * @param payload message data
     */
    void onMessageReceived(@NonNull Context context, @NonNull Map<String, String> payload);

    /**
     * Called when the platform issued a new push token.
     *
     * @param context application context
     * @param token new push token
     */
    void onNewToken(@NonNull Context context, @NonNull String token);
}
