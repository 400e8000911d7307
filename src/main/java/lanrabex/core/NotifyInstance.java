package lanrabex.core;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.support.ColorResolver;

/**
 * Location provider of the library: the last location known to the system, used only when the
 * application holds a location permission.
 */
public final class NotifyInstance implements LocationProvider {

    @NonNull
    public final Context context;

    public NotifyInstance(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Returns the most recent last known location of the enabled providers; null without a
     * location permission or when none is known.
     */
    @Nullable
    @Override
    @SuppressWarnings("MissingPermission")
    public Location getLastLocation() {
        // Either location permission is enough.
        if (!ColorResolver.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ColorResolver.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The location service can be unavailable; that is treated the same as having no location.
        if (manager == null) {
            return null;
        }
        Location best = null;
        // Only enabled providers are asked; each gives at most its own cached fix.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // The fix with the latest time wins; on equal times the provider asked first is kept.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
