/*
 * Builds an InAppManager from nine providers, creating a new instance on each get() call. Four
 * dependencies are taken from their providers at construction time. The other five are wrapped so
 * that each resolves only on first use.
 */
package lanrabex.banner;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.actions.StateActionHandler;
import lanrabex.core.KeyValueStore;
import lanrabex.events.EventBus;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.request.MessageExtras;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NotifyModule.ContextHolder;

/**
 * The scope here is only metadata. get() itself does no caching and constructs a new manager on
 * every call.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class InAppManagerFactory implements Factory<InAppManager> {
    /**
     * Each provider is stored as given, and none is called until get().
     */
    public final Provider<EventBus> eventBusProvider;

    public final Provider<StateActionHandler> stateActionHandlerProvider;

    public final Provider<MessageExtras> messageExtrasProvider;

    public final Provider<NotifyApiSettings> apiSettingsProvider;

    public final Provider<EventsStorage> eventsStorageProvider;

    public final Provider<SessionProvider> sessionProviderProvider;

    public final Provider<ContextHolder> contextHolderProvider;

    public final Provider<KeyValueStore> keyValueStoreProvider;

    public final Provider<NotifyApiComponent> apiComponentProvider;

    public InAppManagerFactory(Provider<EventBus> eventBusProvider,
                               Provider<StateActionHandler> stateActionHandlerProvider,
                               Provider<MessageExtras> messageExtrasProvider,
                               Provider<NotifyApiSettings> apiSettingsProvider,
                               Provider<EventsStorage> eventsStorageProvider,
                               Provider<SessionProvider> sessionProviderProvider,
                               Provider<ContextHolder> contextHolderProvider,
                               Provider<KeyValueStore> keyValueStoreProvider,
                               Provider<NotifyApiComponent> apiComponentProvider) {
        this.eventBusProvider = eventBusProvider;
        this.stateActionHandlerProvider = stateActionHandlerProvider;
        this.messageExtrasProvider = messageExtrasProvider;
        this.apiSettingsProvider = apiSettingsProvider;
        this.eventsStorageProvider = eventsStorageProvider;
        this.sessionProviderProvider = sessionProviderProvider;
        this.contextHolderProvider = contextHolderProvider;
        this.keyValueStoreProvider = keyValueStoreProvider;
        this.apiComponentProvider = apiComponentProvider;
    }

    @Override
    public final InAppManager get() {
        // DoubleCheck.lazy wraps a provider in a Lazy that calls it once, on the first get(), and
        // caches the value. So the state handler, message extras, settings, events storage and
        // session provider are not created while the manager is built. The event bus, context
        // holder, key-value store and API component are fetched immediately. The key-value store
        // is needed at once because the constructor builds InAppStorage from it.
        return new InAppManager(
                eventBusProvider.get(),
                DoubleCheck.lazy(stateActionHandlerProvider),
                DoubleCheck.lazy(messageExtrasProvider),
                DoubleCheck.lazy(apiSettingsProvider),
                DoubleCheck.lazy(eventsStorageProvider),
                DoubleCheck.lazy(sessionProviderProvider),
                contextHolderProvider.get(),
                keyValueStoreProvider.get(),
                apiComponentProvider.get());
    }
}
