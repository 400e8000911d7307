/*
 * Exposes a last Location; callers must handle a null result.
 */
package lanrabex.core;

import android.location.Location;

import androidx.annotation.Nullable;

public interface LocationProvider {
    @Nullable
    Location getLastLocation();
}
