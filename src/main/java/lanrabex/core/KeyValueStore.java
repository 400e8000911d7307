/*
 * Contract for a string-keyed settings store. Put, remove and clear return the store so calls
 * chain, as in putValue(key, id).commit(); an implementation may defer commit, as DelayedSettings
 * does, while commitSync writes immediately.
 */
package lanrabex.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface KeyValueStore {

    @Nullable
    String getValue(@NonNull String key);

    @Nullable
    Long getLongValue(@NonNull String key, @Nullable Long defaultValue);

    @Nullable
    Integer getIntegerValue(@NonNull String key, @Nullable Integer defaultValue);

    KeyValueStore putValue(@NonNull String key, @NonNull String value);

    KeyValueStore putValue(@NonNull String key, long value);

    KeyValueStore putValue(@NonNull String key, int value);

    KeyValueStore removeValue(@NonNull String key);

    void commit();

    void commitSync();

    KeyValueStore clear();
}
