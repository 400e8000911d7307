package lanrabex.tracking;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Keeps the tracking names the application gave its activity classes, for trackers created later
 * and for the current tracker.
 */
public final class TrackingNameRegistry {
    @NonNull
    public final Context context;

    /**
     * Activity class to tracking name, as set by NotificationApi.setTrackingNameMap.
     */
    @Nullable
    public volatile Map<Class<?>, String> trackingNameMap;

    /**
     * Current tracker, or null while there is none.
     */
    @Nullable
    public volatile NameTracker tracker;

    /**
     * trackingNameMap and tracker start null. Both are volatile, so a value set on one thread is
     * seen by other threads without locking.
     */
    public TrackingNameRegistry(@NonNull final Context context) {
        this.context = context;
    }
}
