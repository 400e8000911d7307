/*
 * Dagger wiring for the push message handler. The component hands seven providers to the
 * constructor, and six are kept in fields. get() turns them into handler arguments in this order:
 * bus, events storage, instance, settings, state action handler and message extras. No state is
 * shared between the handlers it builds, apart from what the providers themselves share.
 */
package lanrabex.report;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.actions.StateActionHandler;
import lanrabex.core.AppInstance;
import lanrabex.events.EventBus;
import lanrabex.notifyapi.AppConfig;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.request.MessageExtras;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmHandler;

/**
 * Builds a new push message handler on each get(). The bus and the event collector are resolved
 * at once; the other dependencies are wrapped in DoubleCheck.lazy.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class GcmHandlerFactory implements Factory<NotifyGcmHandler> {
    /**
     * Called on every get(), so each built handler takes the bus this provider returns at that
     * moment.
     */
    public final Provider<EventBus> eventBusProvider;
    public final Provider<EventsStorage> eventsStorageProvider;
    public final Provider<AppInstance> instanceProvider;
    public final Provider<NotifyApiSettings> settingsProvider;
    public final Provider<StateActionHandler> stateActionHandlerProvider;
    /**
     * Supplies the MessageExtras passed as the handler's last argument.
     */
    public final Provider<MessageExtras> requestFactoryProvider;

    /**
     * The handler takes no app configuration: the component hands in its provider of one, which
     * is not kept.
     */
    public GcmHandlerFactory(Provider<EventBus> eventBusProvider, Provider<AppConfig> appConfigProvider,
                             Provider<EventsStorage> eventsStorageProvider, Provider<AppInstance> instanceProvider,
                             Provider<NotifyApiSettings> settingsProvider,
                             Provider<StateActionHandler> stateActionHandlerProvider,
                             Provider<MessageExtras> requestFactoryProvider) {
        // Each field takes its matching parameter; appConfigProvider has no field, so this factory
        // never calls it.
        this.eventBusProvider = eventBusProvider;
        this.eventsStorageProvider = eventsStorageProvider;
        this.instanceProvider = instanceProvider;
        this.settingsProvider = settingsProvider;
        this.stateActionHandlerProvider = stateActionHandlerProvider;
        this.requestFactoryProvider = requestFactoryProvider;
    }

    @Override // javax.inject.Provider
    public final NotifyGcmHandler get() {
        // DoubleCheck.lazy gives each handler its own Lazy. The wrapped provider is called on that
        // Lazy's first get() and the result is reused after that. A scoped provider therefore
        // still yields the shared instance, while an unscoped one yields one instance per handler,
        // made only if the handler ever asks for it.
        return new NotifyGcmHandler(this.eventBusProvider.get(), this.eventsStorageProvider.get(),
                DoubleCheck.lazy(this.instanceProvider), DoubleCheck.lazy(this.settingsProvider),
                DoubleCheck.lazy(this.stateActionHandlerProvider), DoubleCheck.lazy(this.requestFactoryProvider));
    }
}
