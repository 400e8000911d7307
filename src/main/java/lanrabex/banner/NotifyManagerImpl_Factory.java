package lanrabex.banner;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Dagger factory. It keeps no instance, so every get() builds a new NotifyManagerImpl from the
 * current provider values; any NotificationScope caching is up to the component.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class NotifyManagerImpl_Factory implements Factory<NotifyManagerImpl> {
  public final Provider<PushManager> arg0Provider;

  public final Provider<InAppManager> arg1Provider;

  public final Provider<BannerManager> arg2Provider;

  public NotifyManagerImpl_Factory(Provider<PushManager> arg0Provider,
      Provider<InAppManager> arg1Provider, Provider<BannerManager> arg2Provider) {
    this.arg0Provider = arg0Provider;
    this.arg1Provider = arg1Provider;
    this.arg2Provider = arg2Provider;
  }

  @Override
  public NotifyManagerImpl get() {
    return new NotifyManagerImpl(arg0Provider.get(), arg1Provider.get(), arg2Provider.get());
  }
}
