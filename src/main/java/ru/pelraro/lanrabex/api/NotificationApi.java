package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.banner.BannerComponent;
import lanrabex.image.ContentDownloader;

/**
 * Enter point for Lanrabex platform.
 */
public interface NotificationApi extends EventsCollector, UserPropertyApi {

    /**
     * Listener for fetch push token
     */
    interface PushTokenListener {
        /**
         * The token parameter is nullable, so handlers must accept null.
         */
        void onReceived(@Nullable String token);
    }

    /**
     * Listener for fetch current user ID
     */
    interface UserIdListener {
        /**
         * Both the user id and its update time are nullable, and either may arrive as null.
         */
        void onReceived(@Nullable String userId, @Nullable Long updateTime);
    }

    /**
     * Listener for fetch all stored events
     */
    interface StoredEventListener {
        /**
         * Bundle keys for each event passed to onReceived. StoredEventAdapter puts every value as
         * a String, and MIN, MAX and SUM are present only when the stored event has them.
         */
        String KEY = "key";
        String VALUE = "value";
        String COUNT = "count";
        String MIN = "min";
        String MAX = "max";
        String SUM = "sum";
        String TIMESTAMP = "timestamp";

        /**
         * events is null when the query failed, because StoredEventAdapter.onError passes null. An
         * empty list means the query succeeded but found no stored events.
         */
        void onReceived(@Nullable List<Bundle> events);
    }

    /**
     * Update user property value on server
     *
     * @param key Key of custom user property
     * @param value Object represent value of custom user property
     */
    @SuppressWarnings("unused")
    @Deprecated
    void setProperty(@NonNull String key, @Nullable Object value);

    /**
     * Update user property value on server. Property value will contain list of key-value pairs
     *
     * @param key Key of custom user property
     * @param keyValue Key-value pair
     */
    @SuppressWarnings("unused")
    @Deprecated
    void setPropertyParams(@NonNull String key, @NonNull Map<String, String> keyValue);

    /**
     * Update user property value on server. Property value will contain list of key-value pairs.
     * Method works like {@link #setPropertyParams(String key, Map params)} but with object values
     *
     * @param key Key of custom user property
     * @param keyValue Key-value pair
     */
    @Deprecated
    void setPropertyObjects(@NonNull String key, @NonNull Map<String, Object> keyValue);

    /**
     * Mass update custom user property value on server.
     *
     * @param keyValue Map of custom user properties
     */
    @Deprecated
    void setPropertyBatch(@NonNull Map<String, Object> keyValue);

    /**
     * Set or reset current user id
     *
     * @param userId Current user id, {@code null} for reset
     * @param commit Needs to immediately send key value on server
     */
    void setUserId(@Nullable String userId, boolean commit);

    /**
     * Get current user id, which was set by {@link #setUserId(String userId, boolean commit)}
     *
     * @param listener Handler for this operation
     */
    void getLastUserId(@NonNull UserIdListener listener);

    /**
     * Get current installation identifier
     *
     * @return String with current installation identifier
     */
    @SuppressWarnings("unused")
    String getInstanceId();

    /**
     * Get content downloader
     *
     * @return Instance of content downloader
     */
    ContentDownloader getNotifyDownloadManager();

    /**
     * Get current push token.
     *
     * @param listener listener
     */
    void getPushToken(@NonNull PushTokenListener listener);

    /**
     * Allow user device ID tracking
     *
     * @param allowDeviceId true for enabled device ID tracking
     * @param clearLocal true for clear locally stored data
     */
    @SuppressWarnings("unused")
    void allowDeviceIdTracking(boolean allowDeviceId, boolean clearLocal);

    /**
     * Setting mapping Activity class to customer alias
     *
     * @param classToName Map from Activity class to name
     */
    @SuppressWarnings("unused")
    void setTrackingNameMap(Map<Class<?>, String> classToName);

    /**
     * get debug manager for manual operations
     *
     * @return debug manager interface
     */
    BannerComponent getNotifyManagerDebug();

    /*
     * load all stored events
     */
    void queryStoredEvents(@NonNull StoredEventListener listener);

    /**
     * The overloads below restate the EventsCollector and UserPropertyApi methods on this
     * interface. Of the event forms, only those taking a Map<String, String> or an Object value
     * are not deprecated.
     */
    @Override
    void collectEvent(@NonNull String key);

    @Override
    void collectEvent(@NonNull String key, boolean commit);

    @Override
    void collectEvent(@NonNull String key, @NonNull Map<String, String> params);

    @Override
    void collectEvent(@NonNull String key, @NonNull Map<String, String> params, boolean commit);

    @Override
    void collectEvent(@NonNull String key, @NonNull Object value);

    @Override
    void collectEvent(@NonNull String key, @NonNull Object value, boolean commit);

    @Override
    void collectEvent(@NonNull String key, @NonNull Object value, @NonNull Map<String, String> params);

    @Override
    void collectEvent(@NonNull String key, @NonNull Object value, @NonNull Map<String, String> params, boolean commit);

    @Override
    @Deprecated
    void collectEvent(@NonNull String key, @NonNull Bundle params);

    @Override
    @Deprecated
    void collectEvent(@NonNull String key, @NonNull Bundle params, boolean commit);

    @Override
    @Deprecated
    void collectEventParams(@NonNull String key, @NonNull Map<String, String> params);

    @Override
    @Deprecated
    void collectEventParams(@NonNull String key, @NonNull Map<String, String> params, boolean commit);

    @Override
    @Deprecated
    void collectEventObjects(@NonNull String key, @NonNull Map<String, Object> params);

    @Override
    @Deprecated
    void collectEventObjects(@NonNull String key, @NonNull Map<String, Object> params, boolean commit);

    @Override
    void collectEventBatch(@NonNull Map<String, Object> events);

    @Override
    void collectEventBatch(@NonNull Map<String, Object> events, boolean commit);

    /**
     * The outcome of the update reaches the listener through onSuccess or onFailed, not through a
     * return value.
     */
    @Override
    void setUserProperty(@NonNull UserProperty property, @NonNull UserPropertyApi.OnResultListener listener);

    /**
     * The list form reports through one listener for the whole list.
     */
    @Override
    void setUserProperty(@NonNull List<UserProperty> properties, @NonNull UserPropertyApi.OnResultListener listener);

}
