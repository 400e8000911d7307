/*
 * Dagger factory that builds a NotifyRequestFactoryImpl from eleven providers kept from
 * construction. Each get() call creates a new instance. At that moment it resolves only the app
 * config, the context holder and the platform manager. The other eight providers are wrapped in
 * DoubleCheck.lazy, so each dependency is fetched on its first use and then cached inside that
 * wrapper.
 */
package lanrabex.request;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.core.AppInstance;
import lanrabex.core.LocationProvider;
import lanrabex.notifyapi.AppConfig;
import lanrabex.notifyapi.DaggerNotifyApiComponent;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.provider.DiskCache;
import lanrabex.push.RegistrationIdProvider;
import lanrabex.simcard.SimCardDataHolder;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;

/**
 * The scope and qualifier metadata are read by Dagger's processor. This factory does no caching of
 * its own, so any scoping is applied by the component that uses it.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class NotifyRequestFactoryFactory implements Factory<NotifyRequestFactoryImpl> {
  public final Provider<AppConfig> appConfigProvider;

  public final Provider<AppInstance> appInstanceProvider;

  public final Provider<LocationProvider> locationProvider;

  public final Provider<RegistrationIdProvider> registrationIdProvider;

  public final Provider<NotifyApiSettings> settingsProvider;

  public final Provider<EventsStorage> eventsStorageProvider;

  public final Provider<DiskCache> diskCacheProvider;

  public final Provider<SimCardDataHolder> simCardProvider;

  public final Provider<NetworkManager> networkProvider;

  public final Provider<NotifyModule.ContextHolder> contextHolderProvider;

  public final Provider<PlatformManager> platformManagerProvider;

  /**
   * The SIM-card argument is declared as the component's own SimCardDataHolderProvider type, but
   * it is stored as a plain Provider<SimCardDataHolder> like the others.
   */
  public NotifyRequestFactoryFactory(Provider<AppConfig> appConfigProvider,
      Provider<AppInstance> appInstanceProvider, Provider<LocationProvider> locationProvider,
      Provider<RegistrationIdProvider> registrationIdProvider,
      Provider<NotifyApiSettings> settingsProvider, Provider<EventsStorage> eventsStorageProvider,
      Provider<DiskCache> diskCacheProvider,
      DaggerNotifyApiComponent.SimCardDataHolderProvider simCardProvider,
      Provider<NetworkManager> networkProvider,
      Provider<NotifyModule.ContextHolder> contextHolderProvider,
      Provider<PlatformManager> platformManagerProvider) {
    this.appConfigProvider = appConfigProvider;
    this.appInstanceProvider = appInstanceProvider;
    this.locationProvider = locationProvider;
    this.registrationIdProvider = registrationIdProvider;
    this.settingsProvider = settingsProvider;
    this.eventsStorageProvider = eventsStorageProvider;
    this.diskCacheProvider = diskCacheProvider;
    this.simCardProvider = simCardProvider;
    this.networkProvider = networkProvider;
    this.contextHolderProvider = contextHolderProvider;
    this.platformManagerProvider = platformManagerProvider;
  }

  @Override
  public NotifyRequestFactoryImpl get() {
    // Argument order must match the NotifyRequestFactoryImpl constructor. Config, context holder
    // and platform manager are resolved now; the rest become fresh lazy wrappers for each new
    // instance.
    return new NotifyRequestFactoryImpl(appConfigProvider.get(), DoubleCheck.lazy(appInstanceProvider), DoubleCheck.lazy(locationProvider), DoubleCheck.lazy(registrationIdProvider), DoubleCheck.lazy(settingsProvider), DoubleCheck.lazy(eventsStorageProvider), DoubleCheck.lazy(diskCacheProvider), DoubleCheck.lazy(simCardProvider), DoubleCheck.lazy(networkProvider), contextHolderProvider.get(), platformManagerProvider.get());
  }
}
