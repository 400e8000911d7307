package lanrabex.bus;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;

/**
 * Builds the {@link EventBus}. The core provider is only stored: the component hands in a
 * delegate that is set after the bus factory is built, so nothing here may call get().
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class MessageBusFactory implements Factory<EventBus> {
    public final Provider<DispatcherComponent> coreProvider;

    public MessageBusFactory(Provider<DispatcherComponent> coreProvider) {
        this.coreProvider = coreProvider;
    }

    @Override
    public EventBus get() {
        // The provider itself is passed on, not its value, because its delegate may not be set yet
        // when the bus is built.
        return new EventBus(coreProvider);
    }
}
