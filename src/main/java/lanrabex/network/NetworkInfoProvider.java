/*
 * Maps the system's active network onto the library's own NetworkInfo in one static call. A
 * missing manager, no active network or a disconnected one all collapse to NONE; a connected
 * network is sorted by its legacy type constant, and its extra info becomes the name.
 */
package lanrabex.network;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

/**
 * Reads the active network from the ConnectivityManager (needs ACCESS_NETWORK_STATE).
 */
public final class NetworkInfoProvider {

    private NetworkInfoProvider() {
    }

    /**
     * Never null: a missing or unconnected network gives type NONE.
     */
    @NonNull
    @SuppressWarnings("deprecation")
    public static NetworkInfo getNetworkInfo(@NonNull Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final android.net.NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        if (active == null || !active.isConnected()) {
            return new NetworkInfo(NetworkType.NONE, null);
        }
        final NetworkType type;
        // Only the Wi-Fi and mobile constants are told apart, so any other connected type falls to
        // OTHER.
        if (active.getType() == ConnectivityManager.TYPE_WIFI) {
            type = NetworkType.WIFI;
        } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
            type = NetworkType.MOBILE;
        } else {
            type = NetworkType.OTHER;
        }
        return new NetworkInfo(type, active.getExtraInfo());
    }
}
