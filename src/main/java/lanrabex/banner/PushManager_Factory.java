/*
 * Dagger factory that creates a new PushManager on each get() call from five providers. The
 * analytics provider is wrapped with DoubleCheck.lazy to give the Lazy the constructor expects.
 * EventsStorage is therefore requested from its provider only on the first analytics.get(), and
 * that same instance is returned afterwards. The NotificationScope metadata marks the binding as
 * scoped; this class does not cache the manager itself.
 */
package lanrabex.banner;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.core.KeyValueStore;
import lanrabex.events.EventBus;
import lanrabex.notifyapi.EventsStorage;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.notify.core.api.NotifyModule.ContextHolder;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class PushManager_Factory implements Factory<PushManager> {
  public final Provider<EventBus> busProvider;

  public final Provider<KeyValueStore> keyValueStoreProvider;

  public final Provider<ContextHolder> contextHolderProvider;

  public final Provider<NotifyApiComponent> apiComponentProvider;

  public final Provider<EventsStorage> analyticsProvider;

  /**
   * apiComponentProvider is accepted as a Factory, which is a subtype of Provider, and stored in a
   * Provider field.
   */
  public PushManager_Factory(Provider<EventBus> busProvider, Provider<KeyValueStore> keyValueStoreProvider,
      Provider<ContextHolder> contextHolderProvider, Factory<NotifyApiComponent> apiComponentProvider,
      Provider<EventsStorage> analyticsProvider) {
    this.busProvider = busProvider;
    this.keyValueStoreProvider = keyValueStoreProvider;
    this.contextHolderProvider = contextHolderProvider;
    this.apiComponentProvider = apiComponentProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public PushManager get() {
    // A new Lazy wrapper is made per PushManager, so each manager resolves its own EventsStorage
    // at most once.
    return new PushManager(busProvider.get(), keyValueStoreProvider.get(), contextHolderProvider.get(), apiComponentProvider.get(), DoubleCheck.lazy(analyticsProvider)
    );
  }
}
