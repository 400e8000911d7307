/*
 * Dagger factory that builds a new NotifyManagerImpl on each get() call, taking one PushManager,
 * InAppManager and BannerManager from its providers. The NotificationScope metadata marks the
 * binding as scoped, but this class does not cache the instance it creates.
 */
package lanrabex.banner;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class NotifyManagerImpl_Factory implements Factory<NotifyManagerImpl> {
  public final Provider<PushManager> pushManagerProvider;

  public final Provider<InAppManager> inAppManagerProvider;

  public final Provider<BannerManager> bannerManagerProvider;

  public NotifyManagerImpl_Factory(Provider<PushManager> pushManagerProvider,
      Provider<InAppManager> inAppManagerProvider, Provider<BannerManager> bannerManagerProvider) {
    this.pushManagerProvider = pushManagerProvider;
    this.inAppManagerProvider = inAppManagerProvider;
    this.bannerManagerProvider = bannerManagerProvider;
  }

  @Override
  public NotifyManagerImpl get() {
    // Whether each call gets shared manager instances depends on what the component's providers
    // return.
    return new NotifyManagerImpl(pushManagerProvider.get(), inAppManagerProvider.get(), bannerManagerProvider.get());
  }
}
