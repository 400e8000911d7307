/*
 * Dagger factory that builds a new NotificationBarManager on every get(), reading the context,
 * event bus, dispatcher and channel config from their providers at that moment. It keeps no
 * instance of its own, so two get() calls return two managers with separate activeNotifications
 * maps.
 */
package lanrabex.bar;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NotificationBarManagerFactory implements Factory<NotificationBarManager>  {
  public final Provider<Context> contextProvider;

  public final Provider<EventBus> eventBusProvider;

  public final Provider<DispatcherComponent> dispatcherProvider;

  public final Provider<ChannelConfig> channelConfigProvider;

  public NotificationBarManagerFactory(Provider<Context> contextProvider,
      Provider<EventBus> eventBusProvider, Provider<DispatcherComponent> dispatcherProvider,
      Provider<ChannelConfig> channelConfigProvider) {
    this.contextProvider = contextProvider;
    this.eventBusProvider = eventBusProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.channelConfigProvider = channelConfigProvider;
  }

  @Override
  public NotificationBarManager get() {
    // Provider values are fetched in constructor argument order on each call.
    return new NotificationBarManager(contextProvider.get(), eventBusProvider.get(), dispatcherProvider.get(), channelConfigProvider.get()) ;
  }
}
