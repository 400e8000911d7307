/*
 * Holds one shared table of default on/off values for notification setting keys, filled once when
 * the class loads, and builds a settings writer over a given key-value store.
 */
package lanrabex.notifyapi;

import androidx.annotation.NonNull;

import java.util.HashMap;

import lanrabex.core.KeyValueStore;
import lanrabex.di.SettingsWriter;

public final class DefaultSettings extends SettingsWriter {

    public static final HashMap<String, Boolean> DEFAULT_SETTINGS = new HashMap<>();

    static {
        DEFAULT_SETTINGS.put("notify_upload_events", true);
        DEFAULT_SETTINGS.put("notify_save_events", true);
        DEFAULT_SETTINGS.put("notify_use_aggregation", true);

        DEFAULT_SETTINGS.put("notify_keep_activity", true);
        DEFAULT_SETTINGS.put("notify_keep_toast", true);
        DEFAULT_SETTINGS.put("notify_restore_content", true);

        DEFAULT_SETTINGS.put("notify_device_id_tracking", true);

        DEFAULT_SETTINGS.put("notify_use_inapp", true);
        DEFAULT_SETTINGS.put("notify_use_banner", true);

        // This is the only default that is false; the other nine keys all start true.
        DEFAULT_SETTINGS.put("notify_restrict_background_optimization", false);
    }

    public DefaultSettings(@NonNull KeyValueStore storage) {
        super(storage);
    }
}
