/*
 * Instance data whose id comes from InstanceIdUtils, using the AppConfig idSource setting.
 * appConfig is filled by field injection after the constructor returns, so getId cannot run during
 * construction.
 */
package lanrabex.provider;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import javax.inject.Inject;

import lanrabex.core.InstanceIdUtils;
import lanrabex.core.InstanceData;
import lanrabex.core.KeyValueStore;
import lanrabex.notifyapi.AppConfig;

public final class ChannelIdSource extends InstanceData {

    @Inject
    public Lazy<AppConfig> appConfig;

    @Inject
    public ChannelIdSource(@NonNull Context context, @NonNull Lazy<KeyValueStore> settings) {
        super(context, settings);
    }

    @Override
    @NonNull
    public final String getId() {
        AppConfig config = appConfig.get();
        // Reloads the configuration on every call before idSource is read.
        config.load();
        return InstanceIdUtils.getInstanceId(context, config.idSource);
    }
}
