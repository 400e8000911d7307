package lanrabex.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lanrabex.annotation.JsonParser;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Keeps the logic data of one kind of message in a KeyValueStore: a JSON object under
 * getTableName() maps each key to its data, and getVersionKey() holds the version it was written
 * with. The map is read once and its objects are kept, so the data a logic changes is the very data
 * that is saved.
 */
public abstract class LogicDataStorage<T extends KeyedTimestamp> {

    private static final String TAG = "NotifyLogicDataStorage";

    /**
     * Store the map and its version are kept in.
     */
    @NonNull
    public final KeyValueStore keyValueStore;

    /**
     * Data by key; null until load() has run.
     */
    @Nullable
    public HashMap<String, T> entries;

    public LogicDataStorage(@NonNull KeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    /**
     * Class the stored values are read as.
     */
    public abstract Class<T> getDataClass();

    /**
     * Version of the stored format; data written with another version is dropped.
     */
    public abstract int getVersion();

    /**
     * Key of the stored map in the KeyValueStore.
     */
    public abstract String getTableName();

    /**
     * Key of the stored version in the KeyValueStore.
     */
    public abstract String getVersionKey();

    /**
     * Called when the storage starts empty because nothing of this version was stored.
     */
    public abstract void onCreate();

    /**
     * Reads the stored map on the first call; later calls keep the map already in memory. Data
     * stored with another version, or none at all, is dropped and onCreate() is called. A value
     * that cannot be read is logged and left out.
     */
    public final void load() {
        // A non-null map means the data is already loaded; values changed in the store after that
        // are not seen.
        if (entries != null) {
            return;
        }
        // Set before reading, so an empty or unreadable table still counts as loaded, and
        // onCreate() can call put() without loading again.
        entries = new HashMap<>();

        final Integer storedVersion = keyValueStore.getIntegerValue(getVersionKey(), null);
        // A missing version counts as a mismatch. For example, data stored with version 1 is
        // dropped when getVersion() returns 2.
        if (storedVersion == null || storedVersion != getVersion()) {
            DebugLog.debug(TAG, "Create %s with version %d (stored version %s)", getTableName(), getVersion(), storedVersion);
            // The old table is removed and the new version is stored before onCreate(), so any
            // data that onCreate() saves is kept under the current version.
            keyValueStore.removeValue(getTableName())
                    .putValue(getVersionKey(), getVersion())
                    .commit();
            onCreate();
            return;
        }

        final String json = keyValueStore.getValue(getTableName());
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            final JSONObject table = new JSONObject(json);
            final Iterator<String> keys = table.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                try {
                    // Each entry is parsed on its own, so a bad value drops only its own key.
                    entries.put(key, JsonParser.fromJson(table.getJSONObject(key).toString(), getDataClass()));
                } catch (JsonParseException | JSONException e) {
                    ErrorLog.error(TAG, e, "Failed to read %s from %s", key, getTableName());
                }
            }
        } catch (JSONException e) {
            ErrorLog.error(TAG, e, "Failed to read %s", getTableName());
        }
        DebugLog.debug(TAG, "Loaded %d items from %s", entries.size(), getTableName());
    }

    /**
     * Same as load().
     */
    public final void ensureLoaded() {
        load();
    }

    /**
     * Stores value under key, replacing any earlier value, and writes the map.
     */
    public final void put(@NonNull String key, @NonNull T value) {
        load();
        entries.put(key, value);
        save();
    }

    /**
     * Removes the value under key and writes the map; returns null when there was none.
     */
    @Nullable
    public final T remove(@NonNull String key) {
        load();
        final T removed = entries.remove(key);
        // Writes only when a value was actually removed.
        if (removed != null) {
            save();
        }
        return removed;
    }

    /**
     * Writes the map, as it is in memory, together with the current version.
     */
    public final void save() {
        // Loading first means a save() before any read keeps the stored entries instead of writing
        // an empty map over them.
        load();
        final StringBuilder table = new StringBuilder("{");
        for (Map.Entry<String, T> entry : entries.entrySet()) {
            // A comma goes before every entry except the first; a length above 1 means something
            // follows the opening brace.
            if (table.length() > 1) {
                table.append(',');
            }
            // quote() escapes the key; each value is already JSON text from toJson().
            table.append(JSONObject.quote(entry.getKey()))
                    .append(':')
                    .append(JsonParser.toJson(entry.getValue()));
        }
        table.append('}');
        keyValueStore.putValue(getTableName(), table.toString())
                .putValue(getVersionKey(), getVersion())
                .commit();
    }
}
