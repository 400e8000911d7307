/*
 * Stores banner logic data as NotifyBannerLogicData records through a key-value store. It inherits
 * its storage behaviour from LogicDataStorage and supplies only the data class, version 1, a table
 * name and a version key; its creation hook does nothing.
 */
package lanrabex.banner2;

import androidx.annotation.NonNull;

import lanrabex.core.KeyValueStore;

import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;

public final class BannerStorage extends lanrabex.core.LogicDataStorage<NotifyBannerLogicData> {

    public static final Integer version = 1;

    public BannerStorage(@NonNull KeyValueStore keyValueStore) {
        super(keyValueStore);
    }

    @Override
    public final Class<NotifyBannerLogicData> getDataClass() {
        return NotifyBannerLogicData.class;
    }

    @Override
    public final int getVersion() {
        return version;
    }

    @Override
    public final String getTableName() {
        // This table name differs from the in-app and push storages' names, so records of the
        // three kinds are kept apart.
        return "notify_banner_objects";
    }

    @Override
    public final String getVersionKey() {
        return "notify_banner_objects_version";
    }

    @Override
    public final void onCreate() {}
}
