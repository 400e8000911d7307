package lanrabex.provider;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.core.KeyValueStore;
import lanrabex.di.ManagerFactory;
import lanrabex.notifyapi.AppConfig;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class ChannelIdSourceFactory implements Factory<ChannelIdSource> {
  public final Provider<Context> contextProvider;

  public final Provider<KeyValueStore> configProvider;

  public final Provider<AppConfig> settingsProvider;

  public ChannelIdSourceFactory(
      Provider<Context> contextProvider,
      Provider<KeyValueStore> configProvider,
      ManagerFactory settingsProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public final ChannelIdSource get() {
    // Constructor injection happens first and field injection after it. settings2 is assigned only
    // once the constructor has returned.
    ChannelIdSource instance =
        new ChannelIdSource(contextProvider.get(), DoubleCheck.lazy(configProvider));
    // DoubleCheck.lazy resolves the provider on the first get() and returns that same object from
    // then on.
    instance.settings2 = DoubleCheck.lazy(settingsProvider);
    return instance;
  }
}
