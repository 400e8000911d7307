/*
 * A Dagger factory that assembles a NotificationApiImpl from eighteen injected providers, which it
 * keeps as public final fields in constructor order. get() passes them positionally to the
 * NotificationApiImpl constructor. Four are resolved at once, and the other fourteen go in as
 * DoubleCheck.lazy wrappers, so their objects are created only when the API first asks for them.
 * Each get() call yields a new NotificationApiImpl with fresh wrappers, and this factory caches
 * nothing itself.
 */
package lanrabex.notifyapi;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NetworkManager;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NotifyApiFactory implements Factory<ru.pelraro.lanrabex.api.NotificationApiImpl> {
  // This is the first of the four providers resolved eagerly on every get() call; an exception
  // here stops the API object from being built.
  public final Provider<lanrabex.events.EventBus> eventBusProvider;

  public final Provider<lanrabex.di.DispatcherComponent> dispatcherProvider;

  // This is the third eager provider, resolved before any Lazy wrapper in the call is created.
  public final Provider<ru.pelraro.notify.core.api.NotifyModule.ContextHolder> contextHolderProvider;

  public final Provider<lanrabex.core.AppInstance> appInstanceProvider;

  // It is wrapped lazily, so this provider runs at most once per API instance, and only if that
  // instance actually uses it.
  public final Provider<SessionProvider> sessionProvider;

  public final Provider<lanrabex.actions.StateActionHandler> stateActionHandlerProvider;

  public final Provider<EventsStorage> eventsStorageProvider;

  // It supplies the NotifyApiSettings interface only through a Lazy, so the settings object is not
  // built while the API object is being constructed.
  public final Provider<NotifyApiSettings> settingsProvider;

  public final Provider<lanrabex.push.RegistrationIdProvider> tokenProvider;

  public final Provider<lanrabex.events.EventStore> eventStoreProvider;

  public final Provider<ru.pelraro.lanrabex.gcm.NotifyGcmHandler> gcmHandlerProvider;

  public final Provider<NetworkManager> networkManagerProvider;

  public final Provider<lanrabex.banner.BannerComponent> bannerComponentProvider;

  public final Provider<lanrabex.image.ContentDownloader> contentDownloaderProvider;

  // This is the fourth and last eager dependency, fifteenth in the constructor call. It is
  // resolved after the eleven Lazy wrappers before it are created, and none of those calls its
  // provider yet.
  public final Provider<lanrabex.tracking.TrackingNameRegistry> trackingNameRegistryProvider;

  public final Provider<LowMemoryListener> lowMemoryListenerProvider;

  public final Provider<lanrabex.crypto.AesFactory> installReferrerProvider;

  public final Provider<ru.pelraro.lanrabex.api.UserPropertyController> userPropertyControllerProvider;

  // Each provider is stored without being called, so creating the factory builds no dependency;
  // all resolution happens in get().
  public NotifyApiFactory(Provider<lanrabex.events.EventBus> eventBusProvider,
      Provider<lanrabex.di.DispatcherComponent> dispatcherProvider,
      Provider<ru.pelraro.notify.core.api.NotifyModule.ContextHolder> contextHolderProvider,
      Provider<lanrabex.core.AppInstance> appInstanceProvider,
      Provider<SessionProvider> sessionProvider,
      Provider<lanrabex.actions.StateActionHandler> stateActionHandlerProvider,
      Provider<EventsStorage> eventsStorageProvider, Provider<NotifyApiSettings> settingsProvider,
      Provider<lanrabex.push.RegistrationIdProvider> tokenProvider,
      Provider<lanrabex.events.EventStore> eventStoreProvider,
      Provider<ru.pelraro.lanrabex.gcm.NotifyGcmHandler> gcmHandlerProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<lanrabex.banner.BannerComponent> bannerComponentProvider,
      Provider<lanrabex.image.ContentDownloader> contentDownloaderProvider,
      Provider<lanrabex.tracking.TrackingNameRegistry> trackingNameRegistryProvider,
      Provider<LowMemoryListener> lowMemoryListenerProvider,
      Provider<lanrabex.crypto.AesFactory> installReferrerProvider,
      Provider<ru.pelraro.lanrabex.api.UserPropertyController> userPropertyControllerProvider) {
    this.eventBusProvider = eventBusProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.contextHolderProvider = contextHolderProvider;
    this.appInstanceProvider = appInstanceProvider;
    this.sessionProvider = sessionProvider;
    this.stateActionHandlerProvider = stateActionHandlerProvider;
    this.eventsStorageProvider = eventsStorageProvider;
    this.settingsProvider = settingsProvider;
    this.tokenProvider = tokenProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.gcmHandlerProvider = gcmHandlerProvider;
    this.networkManagerProvider = networkManagerProvider;
    this.bannerComponentProvider = bannerComponentProvider;
    this.contentDownloaderProvider = contentDownloaderProvider;
    this.trackingNameRegistryProvider = trackingNameRegistryProvider;
    this.lowMemoryListenerProvider = lowMemoryListenerProvider;
    this.installReferrerProvider = installReferrerProvider;
    this.userPropertyControllerProvider = userPropertyControllerProvider;
  }

  @Override
  public ru.pelraro.lanrabex.api.NotificationApiImpl get() {
    // Arguments are evaluated left to right, so the first three providers and then trackingNameRegistryProvider
    // are resolved immediately, in that order. Every other dependency is wrapped in
    // DoubleCheck.lazy, which calls its provider at most once, on first use, and returns the same
    // object afterwards. Turning a lazy slot into a plain get() moves that creation into this
    // call.
    return new ru.pelraro.lanrabex.api.NotificationApiImpl(eventBusProvider.get(), dispatcherProvider.get(), contextHolderProvider.get(), DoubleCheck.lazy(appInstanceProvider), DoubleCheck.lazy(sessionProvider), DoubleCheck.lazy(stateActionHandlerProvider), DoubleCheck.lazy(eventsStorageProvider), DoubleCheck.lazy(settingsProvider), DoubleCheck.lazy(tokenProvider), DoubleCheck.lazy(eventStoreProvider), DoubleCheck.lazy(gcmHandlerProvider), DoubleCheck.lazy(networkManagerProvider), DoubleCheck.lazy(bannerComponentProvider), DoubleCheck.lazy(contentDownloaderProvider), trackingNameRegistryProvider.get(), DoubleCheck.lazy(lowMemoryListenerProvider), DoubleCheck.lazy(installReferrerProvider), DoubleCheck.lazy(userPropertyControllerProvider));
  }
}
