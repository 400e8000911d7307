package lanrabex.core;

/**
 * Properties of the device and the installation read through
 * {@link InstanceInfo#getStringProperty(PropertyKey)} and
 * {@link InstanceInfo#getIntProperty(PropertyKey)}.
 */
public enum PropertyKey {
    /**
     * The constants carry no data; each one only names a property for the InstanceInfo getters.
     */
    APP_VERSION,
    ADVERTISING_ID,
    SYSTEM_ID,
    DEVICE_NAME,
    DEVICE_VENDOR,
    TIME_ZONE,
    OS_VERSION,
    LIB_BUILD_NUMBER,
    LIB_VERSION_NUMBER,
    CORE_COUNT,
    RAM_SIZE,
    SCREEN_WIDTH,
    SCREEN_HEIGHT,
    DEVICE_TYPE
}
