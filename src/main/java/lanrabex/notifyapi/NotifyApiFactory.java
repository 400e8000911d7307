package lanrabex.notifyapi;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Builds a new NotificationApiImpl on every get(); this factory keeps no instance, so any
 * single-instance behavior comes from whatever wraps it. Arguments are positional and must follow
 * the NotificationApiImpl constructor order.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NotifyApiFactory implements Factory<ru.pelraro.lanrabex.api.NotificationApiImpl> {
  public final Provider<lanrabex.events.EventBus> configProvider;

  public final Provider<lanrabex.di.DispatcherComponent> accountProvider;

  public final Provider<ru.pelraro.notify.core.api.NotifyModule.ContextHolder> storageProvider;

  public final Provider<lanrabex.core.AppInstance> schedulerProvider;

  public final Provider<SessionProvider> componentProvider;

  public final Provider<lanrabex.actions.StateActionHandler> prefsProvider;

  public final Provider<EventsStorage> channelProvider;

  public final Provider<NotifyApiSettings> settingsProvider;

  public final Provider<lanrabex.push.RegistrationIdProvider> tokenProvider;

  public final Provider<lanrabex.events.EventStore> eventProvider;

  public final Provider<ru.pelraro.lanrabex.gcm.NotifyGcmHandler> idProvider;

  public final Provider<NetworkManager> networkManagerProvider;

  public final Provider<lanrabex.banner.BannerComponent> taskProvider;

  public final Provider<lanrabex.image.ContentDownloader> logProvider;

  public final Provider<lanrabex.tracking.TrackingNameRegistry> clockProvider;

  public final Provider<LowMemoryListener> jobProvider;

  public final Provider<lanrabex.crypto.AesFactory> workerProvider;

  public final Provider<ru.pelraro.lanrabex.api.UserPropertyController> listenerProvider;

  // Only stores the providers; nothing is resolved until get().
  public NotifyApiFactory(Provider<lanrabex.events.EventBus> configProvider,
      Provider<lanrabex.di.DispatcherComponent> accountProvider,
      Provider<ru.pelraro.notify.core.api.NotifyModule.ContextHolder> storageProvider,
      Provider<lanrabex.core.AppInstance> schedulerProvider,
      Provider<SessionProvider> componentProvider,
      Provider<lanrabex.actions.StateActionHandler> prefsProvider,
      Provider<EventsStorage> channelProvider, Provider<NotifyApiSettings> settingsProvider,
      Provider<lanrabex.push.RegistrationIdProvider> tokenProvider,
      Provider<lanrabex.events.EventStore> eventProvider,
      Provider<ru.pelraro.lanrabex.gcm.NotifyGcmHandler> idProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<lanrabex.banner.BannerComponent> taskProvider,
      Provider<lanrabex.image.ContentDownloader> logProvider,
      Provider<lanrabex.tracking.TrackingNameRegistry> clockProvider,
      Provider<LowMemoryListener> jobProvider,
      Provider<lanrabex.crypto.AesFactory> workerProvider,
      Provider<ru.pelraro.lanrabex.api.UserPropertyController> listenerProvider) {
    this.configProvider = configProvider;
    this.accountProvider = accountProvider;
    this.storageProvider = storageProvider;
    this.schedulerProvider = schedulerProvider;
    this.componentProvider = componentProvider;
    this.prefsProvider = prefsProvider;
    this.channelProvider = channelProvider;
    this.settingsProvider = settingsProvider;
    this.tokenProvider = tokenProvider;
    this.eventProvider = eventProvider;
    this.idProvider = idProvider;
    this.networkManagerProvider = networkManagerProvider;
    this.taskProvider = taskProvider;
    this.logProvider = logProvider;
    this.clockProvider = clockProvider;
    this.jobProvider = jobProvider;
    this.workerProvider = workerProvider;
    this.listenerProvider = listenerProvider;
  }

  @Override
  public ru.pelraro.lanrabex.api.NotificationApiImpl get() {
    // Arguments are evaluated left to right, so the first three providers and then clockProvider
    // are resolved immediately, in that order. Every other dependency is wrapped in
    // DoubleCheck.lazy, which calls its provider at most once, on first use, and returns the same
    // object afterwards. Turning a lazy slot into a plain get() moves that creation into this
    // call.
    return new ru.pelraro.lanrabex.api.NotificationApiImpl(configProvider.get(), accountProvider.get(), storageProvider.get(), DoubleCheck.lazy(schedulerProvider), DoubleCheck.lazy(componentProvider), DoubleCheck.lazy(prefsProvider), DoubleCheck.lazy(channelProvider), DoubleCheck.lazy(settingsProvider), DoubleCheck.lazy(tokenProvider), DoubleCheck.lazy(eventProvider), DoubleCheck.lazy(idProvider), DoubleCheck.lazy(networkManagerProvider), DoubleCheck.lazy(taskProvider), DoubleCheck.lazy(logProvider), clockProvider.get(), DoubleCheck.lazy(jobProvider), DoubleCheck.lazy(workerProvider), DoubleCheck.lazy(listenerProvider));
  }
}
