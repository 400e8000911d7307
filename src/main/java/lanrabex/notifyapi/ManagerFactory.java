/*
 * A Dagger factory that assembles a NotifyApiSettingsImpl from ten injected providers. get()
 * resolves the event bus and then the dispatcher on the spot. It hands the other eight to the
 * settings object as DoubleCheck.lazy wrappers, so those dependencies are created only when the
 * settings first use them. Each get() call builds a new settings object with its own fresh
 * wrappers, and the factory keeps no instance of its own.
 */
package lanrabex.notifyapi;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ManagerFactory implements Factory<NotifyApiSettingsImpl> {
  // This and dispatcherProvider are the only providers called directly inside get(); an exception
  // from either means no settings object is built.
  public final Provider<lanrabex.events.EventBus> eventBusProvider;

  public final Provider<lanrabex.di.DispatcherComponent> dispatcherProvider;

  // From here on, each provider reaches the settings object only as a Lazy, so any failure it
  // raises shows up at first use rather than in get().
  public final Provider<EventsStorage> eventsStorageProvider;

  public final Provider<lanrabex.core.AppInstance> appInstanceProvider;

  public final Provider<lanrabex.di.AlarmManager> alarmManagerProvider;

  public final Provider<lanrabex.actions.StateActionHandler> stateActionHandlerProvider;

  public final Provider<lanrabex.request.MessageExtras> messageExtrasProvider;

  public final Provider<lanrabex.core.KeyValueStore> keyValueStoreProvider;

  public final Provider<Context> contextProvider;

  public final Provider<lanrabex.push.RegistrationIdProvider> tokenProvider;

  // messageExtrasProvider arrives as a raw DelegateFactory, Dagger's mechanism for cyclic dependencies.
  // Its delegate must be set before the MessageExtras value is first requested. Because get() only
  // wraps it lazily, that point is the first use of the Lazy, not the construction of the settings
  // object.
  public ManagerFactory(Provider<lanrabex.events.EventBus> eventBusProvider,
      Provider<lanrabex.di.DispatcherComponent> dispatcherProvider,
      Provider<EventsStorage> eventsStorageProvider,
      Provider<lanrabex.core.AppInstance> appInstanceProvider,
      Provider<lanrabex.di.AlarmManager> alarmManagerProvider,
      Provider<lanrabex.actions.StateActionHandler> stateActionHandlerProvider,
      DelegateFactory messageExtrasProvider,
      Provider<lanrabex.core.KeyValueStore> keyValueStoreProvider, Provider<Context> contextProvider,
      Provider<lanrabex.push.RegistrationIdProvider> tokenProvider) {
    this.eventBusProvider = eventBusProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.eventsStorageProvider = eventsStorageProvider;
    this.appInstanceProvider = appInstanceProvider;
    this.alarmManagerProvider = alarmManagerProvider;
    this.stateActionHandlerProvider = stateActionHandlerProvider;
    this.messageExtrasProvider = messageExtrasProvider;
    this.keyValueStoreProvider = keyValueStoreProvider;
    this.contextProvider = contextProvider;
    this.tokenProvider = tokenProvider;
  }

  @Override
  public NotifyApiSettingsImpl get() {
    // The Lazy wrappers are made anew on each call, so two settings objects built from one factory
    // each call an unscoped provider separately.
    return new NotifyApiSettingsImpl(eventBusProvider.get(), dispatcherProvider.get(), DoubleCheck.lazy(eventsStorageProvider), DoubleCheck.lazy(appInstanceProvider), DoubleCheck.lazy(alarmManagerProvider), DoubleCheck.lazy(stateActionHandlerProvider), DoubleCheck.lazy(messageExtrasProvider), DoubleCheck.lazy(keyValueStoreProvider), DoubleCheck.lazy(contextProvider), DoubleCheck.lazy(tokenProvider));
  }
}
