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

/**
 * Dagger factory. It keeps no instance; each get() constructs a new PushManager.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class PushManager_Factory implements Factory<PushManager> {
  public final Provider<EventBus> arg0Provider;

  public final Provider<KeyValueStore> arg1Provider;

  public final Provider<ContextHolder> arg2Provider;

  public final Provider<NotifyApiComponent> arg3Provider;

  public final Provider<EventsStorage> arg4Provider;

  public PushManager_Factory(Provider<EventBus> arg0Provider, Provider<KeyValueStore> arg1Provider,
      Provider<ContextHolder> arg2Provider, Factory<NotifyApiComponent> arg3Provider,
      Provider<EventsStorage> arg4Provider) {
    this.arg0Provider = arg0Provider;
    this.arg1Provider = arg1Provider;
    this.arg2Provider = arg2Provider;
    this.arg3Provider = arg3Provider;
    this.arg4Provider = arg4Provider;
  }

  @Override
  public PushManager get() {
    // DoubleCheck.lazy defers creating EventsStorage until analytics.get() is first called. After
    // that, this PushManager reuses the same instance.
    return new PushManager(arg0Provider.get(), arg1Provider.get(), arg2Provider.get(), arg3Provider.get(), DoubleCheck.lazy(arg4Provider)
    );
  }
}
