package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Collects application events. Every event is stored locally and uploaded to the server later;
 * {@code commit} asks for an immediate upload.
 */
public interface EventsCollector {

    /**
     * Collect event without value
     *
     * @param key Event name
     */
    void collectEvent(@NonNull String key);

    /**
     * Collect event without value
     *
     * @param key Event name
     * @param commit Needs to immediately send event on server
     */
    void collectEvent(@NonNull String key, boolean commit);

    /**
     * Collect event with key-value parameters
     *
     * @param key Event name
     * @param params Event parameters
     */
    void collectEvent(@NonNull String key, @NonNull Map<String, String> params);

    /**
     * Collect event with key-value parameters
     *
     * @param key Event name
     * @param params Event parameters
     * @param commit Needs to immediately send event on server
     */
    void collectEvent(@NonNull String key, @NonNull Map<String, String> params, boolean commit);

    /**
     * Collect event with value
     *
     * @param key Event name
     * @param value Event value
     */
    void collectEvent(@NonNull String key, @NonNull Object value);

    /**
     * Collect event with value
     *
     * @param key Event name
     * @param value Event value
     * @param commit Needs to immediately send event on server
     */
    void collectEvent(@NonNull String key, @NonNull Object value, boolean commit);

    /**
     * Collect event with value and key-value parameters
     *
     * @param key Event name
     * @param value Event value
     * @param params Event parameters
     */
    void collectEvent(@NonNull String key, @NonNull Object value, @NonNull Map<String, String> params);

    /**
     * Collect event with value and key-value parameters
     *
     * @param key Event name
     * @param value Event value
     * @param params Event parameters
     * @param commit Needs to immediately send event on server
     */
    void collectEvent(@NonNull String key, @NonNull Object value, @NonNull Map<String, String> params,
                      boolean commit);

    /**
     * Collect one event per bundle key, named event name + bundle key
     *
     * @param key Event name
     * @param params Bundle with event values
     */
    @Deprecated
    void collectEvent(@NonNull String key, @NonNull Bundle params);

    /**
     * Collect one event per bundle key, named event name + bundle key
     *
     * @param key Event name
     * @param params Bundle with event values
     * @param commit Needs to immediately send events on server
     */
    @Deprecated
    void collectEvent(@NonNull String key, @NonNull Bundle params, boolean commit);

    /**
     * Collect one event per map key, named event name + map key
     *
     * @param key Event name
     * @param params Event values
     */
    @Deprecated
    void collectEventParams(@NonNull String key, @NonNull Map<String, String> params);

    /**
     * Collect one event per map key, named event name + map key
     *
     * @param key Event name
     * @param params Event values
     * @param commit Needs to immediately send events on server
     */
    @Deprecated
    void collectEventParams(@NonNull String key, @NonNull Map<String, String> params, boolean commit);

    /**
     * Collect one event per map key, named event name + map key, with object values
     *
     * @param key Event name
     * @param params Event values
     */
    @Deprecated
    void collectEventObjects(@NonNull String key, @NonNull Map<String, Object> params);

    /**
     * Collect one event per map key, named event name + map key, with object values
     *
     * @param key Event name
     * @param params Event values
     * @param commit Needs to immediately send events on server
     */
    @Deprecated
    void collectEventObjects(@NonNull String key, @NonNull Map<String, Object> params, boolean commit);

    /**
     * Collect several events at once
     *
     * @param events Map from event name to event value
     */
    void collectEventBatch(@NonNull Map<String, Object> events);

    /**
     * Collect several events at once
     *
     * @param events Map from event name to event value
     * @param commit Needs to immediately send events on server
     */
    void collectEventBatch(@NonNull Map<String, Object> events, boolean commit);
}
