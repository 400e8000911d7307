/*
 * Stores push notification logic data as NotifyPushLogicData records, using the inherited
 * LogicDataStorage behaviour over a key-value store. It supplies the data class, version 4, the
 * table name and a version key, and does nothing extra on creation.
 */
package lanrabex.push;

import androidx.annotation.NonNull;

import lanrabex.core.KeyValueStore;
import lanrabex.core.LogicDataStorage;

import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

public final class PushStorage extends LogicDataStorage<NotifyPushLogicData> {

    public static final Integer version = 4;

    public PushStorage(@NonNull KeyValueStore keyValueStore) {
        super(keyValueStore);
    }

    @Override
    public final Class<NotifyPushLogicData> getDataClass() {
        return NotifyPushLogicData.class;
    }

    @Override
    public final int getVersion() {
        return version;
    }

    @Override
    public final String getTableName() {
        // Unlike the banner and in-app storages, this table name has no kind-specific infix.
        return "notify_objects";
    }

    @Override
    public final String getVersionKey() {
        return "notify_objects_version";
    }

    @Override
    public final void onCreate() {}
}
