/*
 * Dagger factory that builds an AppStateTracker from four providers. Each get call creates a new
 * tracker. The dispatcher and event bus are fetched at once, while the id generator and events
 * storage are wrapped in DoubleCheck.lazy, so they are obtained on first use and then reused by
 * that tracker.
 */
package lanrabex.notifyapi;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;
import lanrabex.support.SessionIdGenerator;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class AppStateTrackerFactory implements Factory<AppStateTracker> {
    public final Provider<DispatcherComponent> dispatcherProvider;
    public final Provider<EventBus> eventBusProvider;
    public final Provider<EventsStorage> eventCollectorProvider;
    public final Provider<SessionIdGenerator> idGeneratorProvider;

    /**
     * The id generator comes before the storage here, and get passes them in the tracker
     * constructor's order.
     */
    public AppStateTrackerFactory(Provider<DispatcherComponent> dispatcherProvider, Provider<EventBus> eventBusProvider, Provider<SessionIdGenerator> idGeneratorProvider, Provider<EventsStorage> eventCollectorProvider) {
        this.dispatcherProvider = dispatcherProvider;
        this.eventBusProvider = eventBusProvider;
        this.idGeneratorProvider = idGeneratorProvider;
        this.eventCollectorProvider = eventCollectorProvider;
    }

    @Override // javax.inject.Provider
    public final AppStateTracker get() {
        return new AppStateTracker(this.dispatcherProvider.get(), this.eventBusProvider.get(), DoubleCheck.lazy(this.idGeneratorProvider), DoubleCheck.lazy(this.eventCollectorProvider));
    }
}
