/*
 * Holds one user property: a key, a text value and an optional map of string pairs, all in final
 * fields. NetworkUserPropertySetter sends a list of these in a single request.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * object for user property
 */
public class UserProperty {

    @NonNull
    public final String keyName;

    @NonNull
    public final String valueText;

    @Nullable
    public final Map<String, String> valueMap;

    public UserProperty(@NonNull String key, @NonNull String value) {
        // The two-argument form leaves valueMap null, so getValueMap callers must handle null.
        this(key, value, null);
    }

    public UserProperty(@NonNull String key, @NonNull String value, @Nullable Map<String, String> map) {
        this.keyName = key;
        this.valueText = value;
        this.valueMap = map;
    }

    @NonNull
    public String getKey() {
        return keyName;
    }

    @NonNull
    public String getValue() {
        return valueText;
    }

    @Nullable
    public Map<String, String> getValueMap() {
        return valueMap;
    }
}
