/*
 * Builds an EventManager from eleven providers. The constructor only stores them; get resolves
 * four at once and wraps the other seven in Lazy holders. Each get therefore creates a new
 * EventManager, and the component wraps this factory in DoubleCheck and binds it into its event
 * manager holder so that only one instance exists per component.
 */
package lanrabex.notifyapi;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NotifyModule;

/**
 * Scope metadata only; the actual once-per-component memoizing comes from the DoubleCheck wrapper
 * the component applies.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class EventManagerFactory implements Factory<EventManager> {
  public final Provider<lanrabex.events.EventBus> busProvider;

  public final Provider<lanrabex.di.DispatcherComponent> componentProvider;

  /**
   * In the component this is the session holder. It must already be bound when get runs, because
   * get calls it immediately.
   */
  public final Provider<SessionProvider> sessionProvider;

  public final Provider<NotifyModule.ContextHolder> contextHolderProvider;

  public final Provider<lanrabex.di.AlarmManager> alarmProvider;

  public final Provider<lanrabex.actions.StateActionHandler> stateActionHandlerProvider;

  public final Provider<lanrabex.core.KeyValueStore> settingsStorageProvider;

  public final Provider<lanrabex.events.EventStore> dbManagerProvider;

  public final Provider<NotifyApiSettings> settingsProvider;

  public final Provider<lanrabex.request.MessageExtras> messageExtrasProvider;

  public final Provider<lanrabex.core.LockController> lockProvider;

  /**
   * Stores each provider without calling it, so it can receive DelegateFactory holders that are
   * not bound yet.
   */
  public EventManagerFactory(
      Provider<lanrabex.events.EventBus> busProvider,
      Provider<lanrabex.di.DispatcherComponent> componentProvider,
      Provider<SessionProvider> sessionProvider,
      Provider<NotifyModule.ContextHolder> contextHolderProvider,
      Provider<lanrabex.di.AlarmManager> alarmProvider,
      Provider<lanrabex.actions.StateActionHandler> stateActionHandlerProvider,
      Provider<lanrabex.core.KeyValueStore> settingsStorageProvider,
      Provider<lanrabex.events.EventStore> dbManagerProvider,
      Provider<NotifyApiSettings> settingsProvider,
      Provider<lanrabex.request.MessageExtras> messageExtrasProvider,
      Provider<lanrabex.core.LockController> lockProvider) {
    this.busProvider = busProvider;
    this.componentProvider = componentProvider;
    this.sessionProvider = sessionProvider;
    this.contextHolderProvider = contextHolderProvider;
    this.alarmProvider = alarmProvider;
    this.stateActionHandlerProvider = stateActionHandlerProvider;
    this.settingsStorageProvider = settingsStorageProvider;
    this.dbManagerProvider = dbManagerProvider;
    this.settingsProvider = settingsProvider;
    this.messageExtrasProvider = messageExtrasProvider;
    this.lockProvider = lockProvider;
  }

  /**
   * Each call returns a new EventManager with new Lazy wrappers; results share only what the
   * providers themselves memoize.
   */
  @Override
  public final EventManager get() {
    // Bus, dispatcher, session provider and context are resolved immediately; the rest stay lazy,
    // so cyclic dependencies such as the MessageExtras provider are not created during construction.
    return new EventManager(
        busProvider.get(),
        componentProvider.get(),
        sessionProvider.get(),
        contextHolderProvider.get(),
        DoubleCheck.lazy(alarmProvider),
        DoubleCheck.lazy(stateActionHandlerProvider),
        DoubleCheck.lazy(settingsStorageProvider),
        DoubleCheck.lazy(dbManagerProvider),
        DoubleCheck.lazy(settingsProvider),
        DoubleCheck.lazy(messageExtrasProvider),
        DoubleCheck.lazy(lockProvider));
  }
}
