package lanrabex.network;

/**
 * Transport of the active network; NONE when the device is not connected.
 */
public enum NetworkType {
    NONE,
    WIFI,
    MOBILE,
    /**
     * Any connected transport that is neither Wi-Fi nor mobile.
     */
    OTHER
}
