package ru.pelraro.notify.core.api;

/**
 * How the library synchronizes with its server (set through
 * {@code NotificationFactory.setNetworkSyncMode}).
 */
public enum NetworkSyncMode {
    /**
     * Requests run whenever the library needs them.
     */
    DEFAULT
}
