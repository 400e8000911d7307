package lanrabex.support;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.IllegalFormatException;
import java.util.Locale;

import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.core.utils.LogReceiver;

/**
 * Debug log of the library. Lines are written to {@link Log} only while debug mode is on
 * ({@code NotificationFactory.enableDebugMode()}, i.e. {@code ContextHolder.started}) and are also
 * handed to {@link #logReceiver}. The format arguments follow {@link String#format}; a trailing
 * {@link Throwable} among them is logged as the exception.
 */
public final class DebugLog {

    /**
     * Application receiver of the written lines; null when none is set.
     */
    @Nullable
    public static volatile LogReceiver logReceiver;

    private DebugLog() {
    }

    /**
     * Logs at verbose level.
     */
    public static void verbose(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        print(Log.VERBOSE, tag, null, format, args);
    }

    /**
     * Logs at debug level.
     */
    public static void debug(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        print(Log.DEBUG, tag, null, format, args);
    }

    /**
     * Logs at debug level with an exception.
     */
    public static void debug(@NonNull String tag, @Nullable Throwable t, @Nullable String format, @Nullable Object... args) {
        print(Log.DEBUG, tag, t, format, args);
    }

    /**
     * Logs at info level.
     */
    public static void info(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        print(Log.INFO, tag, null, format, args);
    }

    /**
     * Logs at info level with an exception.
     */
    public static void info(@NonNull String tag, @Nullable Throwable t, @Nullable String format, @Nullable Object... args) {
        print(Log.INFO, tag, t, format, args);
    }

    /**
     * Logs at warn level.
     */
    public static void warn(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        print(Log.WARN, tag, null, format, args);
    }

    /**
     * Logs at warn level with an exception.
     */
    public static void warn(@NonNull String tag, @Nullable Throwable t, @Nullable String format, @Nullable Object... args) {
        print(Log.WARN, tag, t, format, args);
    }

    /**
     * Logs at error level.
     */
    public static void error(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        print(Log.ERROR, tag, null, format, args);
    }

    /**
     * Logs at error level with an exception.
     */
    public static void error(@NonNull String tag, @Nullable Throwable t, @Nullable String format, @Nullable Object... args) {
        print(Log.ERROR, tag, t, format, args);
    }

    /**
     * Same as {@link #debug(String, String, Object...)}.
     */
    public static void d(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        debug(tag, format, args);
    }

    /**
     * Same as {@link #debug(String, String, Object...)}.
     */
    public static void debugFormat(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        debug(tag, format, args);
    }

    /**
     * Same as {@link #debug(String, String, Object...)}.
     */
    public static void logDebug(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        debug(tag, format, args);
    }

    /**
     * Same as {@link #debug(String, String, Object...)}.
     */
    public static void log(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        debug(tag, format, args);
    }

    /**
     * Same as {@link #debug(String, String, Object...)}.
     */
    public static void logf(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        debug(tag, format, args);
    }

    /**
     * Same as {@link #debug(String, String, Object...)}.
     */
    public static void logFormat(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        debug(tag, format, args);
    }

    /**
     * Same as {@link #debug(String, Throwable, String, Object...)}.
     */
    public static void logFormatted(@NonNull String tag, @Nullable Throwable t, @Nullable String format, @Nullable Object... args) {
        debug(tag, t, format, args);
    }

    /**
     * Same as {@link #warn(String, String, Object...)}.
     */
    public static void w(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        warn(tag, format, args);
    }

    /**
     * Same as {@link #warn(String, Throwable, String, Object...)}.
     */
    public static void w(@NonNull String tag, @Nullable Throwable t, @Nullable String format, @Nullable Object... args) {
        warn(tag, t, format, args);
    }

    /**
     * Same as {@link #warn(String, String, Object...)}.
     */
    public static void warning(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        warn(tag, format, args);
    }

    /**
     * Same as {@link #warn(String, String, Object...)}.
     */
    public static void warnFormat(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        warn(tag, format, args);
    }

    /**
     * Same as {@link #warn(String, String, Object...)}; the exception is the last argument.
     */
    public static void warnWithException(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        warn(tag, format, args);
    }

    /**
     * Same as {@link #error(String, String, Object...)}.
     */
    public static void e(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        error(tag, format, args);
    }

    /**
     * Same as {@link #error(String, String, Object...)}.
     */
    public static void logError(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        error(tag, format, args);
    }

    /**
     * Same as {@link #error(String, String, Object...)}.
     */
    public static void logErrorFormat(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        error(tag, format, args);
    }

    /**
     * Same as {@link #error(String, String, Object...)}; the exception is the last argument.
     */
    public static void logException(@NonNull String tag, @Nullable String format, @Nullable Object... args) {
        error(tag, format, args);
    }

    /**
     * Writes the line when debug mode is on.
     */
    private static void print(int level, @NonNull String tag, @Nullable Throwable t,
                            @Nullable String format, @Nullable Object[] args) {
        // The module is read once, so the null check and the started check see the same instance.
        // Until a module is set, nothing is logged, not even to logReceiver.
        NotifyModule module = NotifyFacade.moduleInstance;
        // The debug gate also holds back logReceiver. ErrorLog gets past it by calling write
        // directly.
        if (module != null && module.contextHolder.started) {
            write(level, tag, t, format, args);
        }
    }

    /**
     * Formats the line, writes it to {@link Log} and hands it to {@link #logReceiver}.
     *
     * @param level  {@link Log} priority.
     * @param tag    log tag.
     * @param t      exception, or null to take a trailing {@link Throwable} of the arguments.
     * @param format message, formatted with the arguments when there are any.
     * @param args   format arguments.
     */
    static void write(int level, @NonNull String tag, @Nullable Throwable t,
                      @Nullable String format, @Nullable Object[] args) {
        // A null format prints "null" instead of throwing.
        String message = String.valueOf(format);
        // Without arguments the message is not run through String.format, so a literal '%' in it
        // is kept as it is.
        if (args != null && args.length > 0) {
            // A trailing Throwable is only taken when no exception was passed. It stays among the
            // arguments, so a matching %s in the format also prints its toString.
            if (t == null && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            try {
                // Locale.US gives the same text on every device; for example, "%.1f" with 1.5
                // gives "1.5", never "1,5".
                message = String.format(Locale.US, message, args);
            } catch (IllegalFormatException ignored) {
                // keeps the unformatted message
            }
        }
        if (t != null) {
            // The stack trace is appended to the message itself, so logReceiver gets it too.
            message = message + '\n' + Log.getStackTraceString(t);
        }
        Log.println(level, tag, message);
        // The volatile field is read once, so a concurrent reset to null between the check and the
        // call cannot cause a NullPointerException.
        LogReceiver receiver = logReceiver;
        if (receiver != null) {
            receiver.onLog(level, tag, message);
        }
    }
}
