package lanrabex.notifyapi;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Builds a new NotifyApiSettingsImpl per get(). The first two providers are resolved at once and
 * the other eight are passed as Lazy wrappers, in constructor order.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ManagerFactory implements Factory<NotifyApiSettingsImpl> {
  public final Provider<lanrabex.events.EventBus> configProvider;

  public final Provider<lanrabex.di.DispatcherComponent> accountProvider;

  public final Provider<EventsStorage> channelProvider;

  public final Provider<lanrabex.core.AppInstance> schedulerProvider;

  public final Provider<lanrabex.di.AlarmManager> policyProvider;

  public final Provider<lanrabex.actions.StateActionHandler> prefsProvider;

  public final Provider<lanrabex.request.MessageExtras> delegateProvider;

  public final Provider<lanrabex.core.KeyValueStore> taskProvider;

  public final Provider<Context> contextProvider;

  public final Provider<lanrabex.push.RegistrationIdProvider> tokenProvider;

  // delegateProvider arrives as a raw DelegateFactory, Dagger's mechanism for cyclic dependencies.
  // Its delegate must be set before the MessageExtras value is first requested. Because get() only
  // wraps it lazily, that point is the first use of the Lazy, not the construction of the settings
  // object.
  public ManagerFactory(Provider<lanrabex.events.EventBus> configProvider,
      Provider<lanrabex.di.DispatcherComponent> accountProvider,
      Provider<EventsStorage> channelProvider,
      Provider<lanrabex.core.AppInstance> schedulerProvider,
      Provider<lanrabex.di.AlarmManager> policyProvider,
      Provider<lanrabex.actions.StateActionHandler> prefsProvider,
      DelegateFactory delegateProvider,
      Provider<lanrabex.core.KeyValueStore> taskProvider, Provider<Context> contextProvider,
      Provider<lanrabex.push.RegistrationIdProvider> tokenProvider) {
    this.configProvider = configProvider;
    this.accountProvider = accountProvider;
    this.channelProvider = channelProvider;
    this.schedulerProvider = schedulerProvider;
    this.policyProvider = policyProvider;
    this.prefsProvider = prefsProvider;
    // A raw DelegateFactory is stored in a typed field, hence the suppressed unchecked and
    // rawtypes warnings.
    this.delegateProvider = delegateProvider;
    this.taskProvider = taskProvider;
    this.contextProvider = contextProvider;
    this.tokenProvider = tokenProvider;
  }

  @Override
  public NotifyApiSettingsImpl get() {
    return new NotifyApiSettingsImpl(configProvider.get(), accountProvider.get(), DoubleCheck.lazy(channelProvider), DoubleCheck.lazy(schedulerProvider), DoubleCheck.lazy(policyProvider), DoubleCheck.lazy(prefsProvider), DoubleCheck.lazy(delegateProvider), DoubleCheck.lazy(taskProvider), DoubleCheck.lazy(contextProvider), DoubleCheck.lazy(tokenProvider));
  }
}
