/*
 * Writes settings into a KeyValueStore; putBoolean stores true as 1 and false as 0, and returns
 * early on null so any existing value stays unchanged.
 */
package lanrabex.di;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.core.KeyValueStore;

/**
 * Abstract settings writing class
 */
public abstract class SettingsWriter {
    public final KeyValueStore storage;

    public SettingsWriter(@NonNull final KeyValueStore storage) {
        this.storage = storage;
    }

    public final void putBoolean(@NonNull final String key, @Nullable final Boolean value) {
        if (value == null) {
            return;
        }

        storage.putValue(key, value ? 1 : 0);
        value.booleanValue();
    }
}
