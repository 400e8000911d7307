/*
 * Dagger factory that builds a ChannelIdSource from a context and a lazy KeyValueStore. It then
 * sets the lazy AppConfig field, so each get() yields a separate instance.
 */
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

  public final Provider<KeyValueStore> keyValueStoreProvider;

  public final Provider<AppConfig> appConfigProvider;

  public ChannelIdSourceFactory(
      Provider<Context> contextProvider,
      Provider<KeyValueStore> keyValueStoreProvider,
      ManagerFactory appConfigProvider) {
    this.contextProvider = contextProvider;
    this.keyValueStoreProvider = keyValueStoreProvider;
    // Compiles only because ManagerFactory is a Provider<AppConfig>. The field keeps just that
    // interface.
    this.appConfigProvider = appConfigProvider;
  }

  @Override
  public final ChannelIdSource get() {
    // Constructor injection happens first and field injection after it. appConfig is assigned only
    // once the constructor has returned.
    ChannelIdSource instance =
        new ChannelIdSource(contextProvider.get(), DoubleCheck.lazy(keyValueStoreProvider));
    // Each instance gets its own Lazy, which calls appConfigProvider at most once, on the first
    // getId.
    instance.appConfig = DoubleCheck.lazy(appConfigProvider);
    return instance;
  }
}
