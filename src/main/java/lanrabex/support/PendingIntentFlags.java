package lanrabex.support;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Adds the mutability flag that newer Android versions require on every PendingIntent. All
 * PendingIntents of the library carry final, explicit intents, so they are made immutable.
 */
public final class PendingIntentFlags {

    private PendingIntentFlags() {
    }

    /**
     * Returns the given flags plus FLAG_IMMUTABLE from API 23, or the flags unchanged below it.
     */
    public static int adjust(int flags) {
        // FLAG_IMMUTABLE exists from API 23. Adding it there also meets the rule that from API 31
        // every PendingIntent must state its mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Same as {@link #adjust(int)}.
     */
    public static int apply(int flags) {
        return adjust(flags);
    }
}
