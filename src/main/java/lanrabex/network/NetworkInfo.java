package lanrabex.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * State of the active network at the time it was read.
 */
public final class NetworkInfo {

    /**
     * Never null; NetworkInfoProvider pairs NONE only with a null name.
     */
    @NonNull
    public final NetworkType type;

    /**
     * Extra name of the network (the Wi-Fi SSID where the system gives it), or null.
     */
    @Nullable
    public final String name;

    public NetworkInfo(@NonNull NetworkType type, @Nullable String name) {
        this.type = type;
        this.name = name;
    }
}
