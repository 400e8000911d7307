package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;

/**
 * Application callback that receives every line the library writes to its log (set through
 * {@code NotificationFactory.setLogReceiver}).
 */
public interface LogReceiver {

    /**
     * Called on the thread that writes the line.
     *
     * @param level   {@link android.util.Log} priority ({@code Log.VERBOSE} … {@code Log.ERROR}).
     * @param tag     log tag.
     * @param message the formatted line, followed by the stack trace when an exception is logged.
     */
    void onLog(int level, @NonNull String tag, @NonNull String message);
}
