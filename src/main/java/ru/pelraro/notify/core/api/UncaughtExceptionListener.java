package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Application listener for failures of the library's threads and executors (set through
 * {@code NotificationFactory.setUncaughtExceptionListener}).
 */
public interface UncaughtExceptionListener {

    /**
     * Called before the library applies its crash policy.
     *
     * @param thread    the failed thread; null for a task the executor rejected.
     * @param throwable the failure.
     */
    void uncaughtException(@Nullable Thread thread, @NonNull Throwable throwable);
}
