/*
 * Dagger factory that makes a new LowMemoryListener on each get call. It passes the event bus and
 * context directly and wraps the storage provider in DoubleCheck.lazy, so storage is obtained only
 * when a severe level is first recorded.
 */
package lanrabex.notifyapi;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.events.EventBus;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class LowMemoryListenerFactory implements Factory<LowMemoryListener> {
    public final Provider<Context> contextProvider;
    public final Provider<EventBus> eventBusProvider;
    public final Provider<EventsStorage> eventCollectorProvider;

    /**
     * The bus comes first and the context second, matching the listener constructor.
     */
    public LowMemoryListenerFactory(Provider<EventBus> eventBusProvider, Provider<Context> contextProvider, Provider<EventsStorage> eventCollectorProvider) {
        this.eventBusProvider = eventBusProvider;
        this.contextProvider = contextProvider;
        this.eventCollectorProvider = eventCollectorProvider;
    }

    @Override // javax.inject.Provider
    public final LowMemoryListener get() {
        return new LowMemoryListener(this.eventBusProvider.get(), this.contextProvider.get(), DoubleCheck.lazy(this.eventCollectorProvider));
    }
}
