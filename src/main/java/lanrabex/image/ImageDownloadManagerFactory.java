/*
 * Builds a new ImageDownloadManager from seven providers on each call to get(). The
 * StateActionHandler, DiskCache and EventsStorage providers are wrapped in DoubleCheck.lazy, so
 * those objects are created only when the manager first calls get() on the Lazy. After that, each
 * Lazy returns the same object. The message extras, event bus, dispatcher and context are resolved
 * at once inside get(). The factory keeps no reference to the managers it builds.
 */
package lanrabex.image;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.provider.DiskCache;
import lanrabex.request.MessageExtras;
import lanrabex.actions.StateActionHandler;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class ImageDownloadManagerFactory implements Factory<ImageDownloadManager> {
  public final Provider<StateActionHandler> clientProvider;

  public final Provider<MessageExtras> messageExtrasProvider;

  public final Provider<EventBus> eventBusProvider;

  public final Provider<DiskCache> diskCacheProvider;

  public final Provider<DispatcherComponent> dispatcherProvider;

  public final Provider<Context> contextProvider;

  public final Provider<EventsStorage> statisticsProvider;

  public ImageDownloadManagerFactory(
      Provider<StateActionHandler> clientProvider,
      Provider<MessageExtras> messageExtrasProvider,
      Provider<EventBus> eventBusProvider,
      Provider<DiskCache> diskCacheProvider,
      Provider<DispatcherComponent> dispatcherProvider,
      Provider<Context> contextProvider,
      Provider<EventsStorage> statisticsProvider) {
    this.clientProvider = clientProvider;
    this.messageExtrasProvider = messageExtrasProvider;
    this.eventBusProvider = eventBusProvider;
    this.diskCacheProvider = diskCacheProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.contextProvider = contextProvider;
    this.statisticsProvider = statisticsProvider;
  }

  @Override
  public final ImageDownloadManager get() {
    // Argument order follows the manager's constructor: client, extras, bus, disk cache,
    // dispatcher, context, statistics. The three lazies correspond to the Lazy parameters there.
    return new ImageDownloadManager(
        DoubleCheck.lazy(clientProvider),
        messageExtrasProvider.get(),
        eventBusProvider.get(),
        DoubleCheck.lazy(diskCacheProvider),
        dispatcherProvider.get(),
        contextProvider.get(),
        DoubleCheck.lazy(statisticsProvider));
  }
}
