package lanrabex.push;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Helpers for push payloads handed over by the app's push platform.
 */
public final class PushMessageUtils {

    private PushMessageUtils() {
    }

    /**
     * True when the payload was sent by Lanrabex, i.e. its "source" is exactly "lanrabex".
     */
    public static boolean isLanrabexMessage(@NonNull Map<String, String> messageData) {
        // Case-sensitive; a missing source key gives null and so false.
        return "lanrabex".equals(messageData.get("source"));
    }
}
