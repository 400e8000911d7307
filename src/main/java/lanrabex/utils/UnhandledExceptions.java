package lanrabex.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Process-wide hook that receives the failures of the library when crash mode is off.
 */
public final class UnhandledExceptions {

    /**
     * Receiver of the unhandled failures; null when none is set.
     */
    @Nullable
    public static volatile Callback callback;

    /**
     * Only the static field is used. It is volatile, so a callback set on one thread is seen by
     * every other thread that reads it.
     */
    private UnhandledExceptions() {
    }

    /**
     * Receiver of an unhandled failure.
     */
    public interface Callback {

        /**
         * @param throwable the failure.
         */
        void onUnhandledException(@NonNull Throwable throwable);
    }
}
