/*
 * Stores in-app message logic data as NotifyInAppLogicData records over a key-value store. The
 * inherited LogicDataStorage does the work, and this class supplies only the data class, version
 * 2, a table name and a version key; creation needs no extra setup.
 */
package lanrabex.inapp;

import androidx.annotation.NonNull;

import lanrabex.core.KeyValueStore;

import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

public final class InAppStorage extends lanrabex.core.LogicDataStorage<NotifyInAppLogicData> {

    /**
     * Each getVersion call unboxes this Integer constant, so it always reports 2.
     */
    public static final Integer version = 2;

    public InAppStorage(@NonNull KeyValueStore keyValueStore) {
        super(keyValueStore);
    }

    @Override
    public final Class<NotifyInAppLogicData> getDataClass() {
        return NotifyInAppLogicData.class;
    }

    @Override
    public final int getVersion() {
        return version;
    }

    @Override
    public final String getTableName() {
        return "notify_inapp_objects";
    }

    @Override
    public final String getVersionKey() {
        return "notify_inapp_objects_version";
    }

    @Override
    public final void onCreate() {}
}
