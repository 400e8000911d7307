package lanrabex.tracking;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Tracks activities under the names the application gave their classes.
 */
public final class NameTracker {
    /**
     * Activity class to tracking name, as set by NotificationApi.setTrackingNameMap.
     */
    @Nullable
    public volatile Map<Class<?>, String> trackingNameMap;
}
