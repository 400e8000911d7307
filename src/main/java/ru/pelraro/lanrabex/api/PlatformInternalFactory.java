package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps the SDK's {@link PlatformMessageHandler} for the push platform modules, which forward
 * incoming messages and new tokens to it.
 */
public final class PlatformInternalFactory {

    /**
     * Volatile so a handler registered on one thread is seen by the platform modules that read it
     * from another; readers still get null before registration.
     */
    @Nullable
    private static volatile PlatformMessageHandler messageHandler;

    private PlatformInternalFactory() {
    }

    /**
     * Register the handler of platform messages; a later call replaces the earlier handler.
     *
     * @param handler message handler
     */
    public static void register(@NonNull final PlatformMessageHandler handler) {
        messageHandler = handler;
    }

    /**
     * @return registered message handler or null while the SDK has not registered one yet
     */
    @Nullable
    public static PlatformMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
