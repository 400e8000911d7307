/*
 * Supplies StateActionHandler instances to the dependency graph. The constructor stores six
 * providers without calling them. Each get() resolves four of them at that moment and passes the
 * results straight to the handler's constructor, so no handler or dependency is held between
 * calls.
 */
package lanrabex.state;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.actions.StateActionHandler;
import lanrabex.core.KeyValueStore;
import lanrabex.core.LockController;
import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;
import lanrabex.request.MessageExtras;

import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Each get() builds a new StateActionHandler. The settings store and the request factory are part
 * of the component's wiring only: the handler keeps its waiting requests in memory and never
 * rebuilds saved ones, so it takes neither.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class StateActionHandlerFactory implements Factory<StateActionHandler> {
    public final Provider<DispatcherComponent> dispatcherProvider;

    public final Provider<NetworkManager> networkManagerProvider;

    public final Provider<KeyValueStore> keyValueStoreProvider;

    public final Provider<EventBus> eventBusProvider;

    public final Provider<LockController> lockControllerProvider;

    public final Provider<MessageExtras> requestFactoryProvider;

    /**
     * The providers are kept unresolved, so building this factory creates none of its
     * dependencies; they come into being only when get() runs.
     */
    public StateActionHandlerFactory(Provider<DispatcherComponent> dispatcherProvider,
                                     Provider<NetworkManager> networkManagerProvider,
                                     Provider<KeyValueStore> keyValueStoreProvider,
                                     Provider<EventBus> eventBusProvider,
                                     Provider<LockController> lockControllerProvider,
                                     Provider<MessageExtras> requestFactoryProvider) {
        this.dispatcherProvider = dispatcherProvider;
        this.networkManagerProvider = networkManagerProvider;
        this.keyValueStoreProvider = keyValueStoreProvider;
        this.eventBusProvider = eventBusProvider;
        this.lockControllerProvider = lockControllerProvider;
        this.requestFactoryProvider = requestFactoryProvider;
    }

    @Override
    public StateActionHandler get() {
        // The argument order must match the handler's constructor: dispatcher, network manager,
        // event bus, lock controller. Each provider is read again on every call, so a handler
        // built later sees whatever those providers return at that time.
        return new StateActionHandler(dispatcherProvider.get(), networkManagerProvider.get(), eventBusProvider.get(), lockControllerProvider.get());
    }
}
