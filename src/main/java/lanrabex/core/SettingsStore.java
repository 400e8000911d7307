package lanrabex.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-value store kept in the private shared preferences of the given name. Values are stored as
 * text; numbers put with {@code putValue(key, long|int)} read back as text through
 * {@link #getValue(String)}. Changes are visible at once and are written by {@link #commit()}.
 */
public class SettingsStore implements KeyValueStore {

    @NonNull
    public final SharedPreferences preferences;

    /**
     * Changes not written yet; a null value marks a removal.
     */
    @NonNull
    public final Map<String, String> pending = new HashMap<>();

    /**
     * Set by {@link #clear()} until the next write.
     */
    public boolean cleared;

    public SettingsStore(@NonNull Context context, @NonNull String storeName) {
        this.preferences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public synchronized String getValue(@NonNull String key) {
        // containsKey is used rather than a null check, because a pending null marks a removal and
        // has to hide the stored value.
        if (pending.containsKey(key)) {
            return pending.get(key);
        }
        // After clear(), stored values read as missing until the next commit() actually removes
        // them.
        return cleared ? null : preferences.getString(key, null);
    }

    /**
     * Returns the default when the key is missing or its value is not a number.
     */
    @Nullable
    @Override
    public Long getLongValue(@NonNull String key, @Nullable Long defaultValue) {
        String value = getValue(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the default when the key is missing or its value is not a number.
     */
    @Nullable
    @Override
    public Integer getIntegerValue(@NonNull String key, @Nullable Integer defaultValue) {
        String value = getValue(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // For example, "12" reads as 12, while "1.5" or a long beyond the int range gives the
            // default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public synchronized KeyValueStore putValue(@NonNull String key, @NonNull String value) {
        pending.put(key, value);
        return this;
    }

    @Override
    public KeyValueStore putValue(@NonNull String key, long value) {
        return putValue(key, Long.toString(value));
    }

    @Override
    public KeyValueStore putValue(@NonNull String key, int value) {
        return putValue(key, Integer.toString(value));
    }

    @Override
    public synchronized KeyValueStore removeValue(@NonNull String key) {
        // A null value marks a removal, which commit() carries out as editor.remove().
        pending.put(key, null);
        return this;
    }

    /**
     * Writes the changes before it returns.
     */
    @Override
    public synchronized void commit() {
        SharedPreferences.Editor editor = preferences.edit();
        if (cleared) {
            // The editor applies clear() before the puts and removals, whatever the call order, so
            // values put after clear() survive the commit.
            editor.clear();
        }
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            if (entry.getValue() == null) {
                editor.remove(entry.getKey());
            } else {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        // Writes synchronously; the result is ignored, so the pending changes are dropped even if
        // the write fails.
        editor.commit();
        pending.clear();
        cleared = false;
    }

    /**
     * Same as {@link #commit()}.
     */
    @Override
    public void commitSync() {
        commit();
    }

    @Override
    public synchronized KeyValueStore clear() {
        // Changes made before clear() are discarded as well, not only the stored values.
        pending.clear();
        cleared = true;
        return this;
    }
}
