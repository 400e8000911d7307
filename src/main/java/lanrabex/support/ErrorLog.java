package lanrabex.support;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Error log of the library: always writes at error level, also when debug mode is off, and hands
 * the line to {@link DebugLog#logReceiver}. A trailing {@link Throwable} among the format
 * arguments is logged as the exception.
 */
public final class ErrorLog {

    private ErrorLog() {
    }

    /**
     * Logs an error.
     */
    public static void error(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        // This calls write directly to skip the debug-mode gate in print. Errors therefore reach
        // Log and logReceiver even with debug mode off or before any module is set.
        DebugLog.write(Log.ERROR, tag, null, format, args);
    }

    /**
     * Logs an error with its exception.
     */
    public static void error(@NonNull String tag, @Nullable Throwable t, @Nullable String format, @Nullable Object... args) {
        DebugLog.write(Log.ERROR, tag, t, format, args);
    }

    /**
     * Same as {@link #error(String, Throwable, String, Object...)}.
     */
    public static void e(@NonNull String tag, @Nullable Throwable t, @Nullable String format, @Nullable Object... args) {
        // Unlike DebugLog.e, this overload takes the exception as its own parameter.
        error(tag, t, format, args);
    }

    /**
     * Same as {@link #error(String, String, Object...)}.
     */
    public static void report(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        error(tag, format, args);
    }

    /**
     * Same as {@link #error(String, Throwable, String, Object...)}.
     */
    public static void report(@NonNull String tag, @Nullable Throwable t, @Nullable String format, @Nullable Object... args) {
        error(tag, t, format, args);
    }

    /**
     * Same as {@link #error(String, String, Object...)}.
     */
    public static void log(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        error(tag, format, args);
    }
}
