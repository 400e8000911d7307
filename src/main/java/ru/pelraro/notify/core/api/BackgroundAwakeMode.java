package ru.pelraro.notify.core.api;

/**
 * Whether the library may wake the device for its background work (set through
 * {@code NotificationFactory.setBackgroundAwakeMode}).
 */
public enum BackgroundAwakeMode {
    /**
     * Alarms may wake the device.
     */
    DEFAULT,
    /**
     * Alarms do not wake the device.
     */
    DISABLED
}
