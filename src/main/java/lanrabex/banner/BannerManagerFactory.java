/*
 * Dagger factory that builds a new BannerManager on each get() call. It resolves the bus, context
 * holder, key-value store and API component at once. The action handler, message extras, settings
 * and analytics providers are wrapped in DoubleCheck.lazy, so each is resolved only on first use
 * and then reused by that manager. The factory itself caches nothing.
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
import lanrabex.request.MessageExtras;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NotifyModule;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class BannerManagerFactory implements Factory<BannerManager> {
    public final Provider<EventBus> busProvider;

    public final Provider<StateActionHandler> stateActionHandlerProvider;

    public final Provider<MessageExtras> messageExtrasProvider;

    public final Provider<NotifyApiSettings> settingsProvider;

    public final Provider<EventsStorage> analyticsProvider;

    public final Provider<NotifyModule.ContextHolder> contextHolderProvider;

    public final Provider<KeyValueStore> keyValueStoreProvider;
    public final Provider<NotifyApiComponent> apiComponentProvider;

    /**
     * Only stores the providers; none is called until get().
     */
    public BannerManagerFactory(Provider<EventBus> busProvider,
        Provider<StateActionHandler> stateActionHandlerProvider, Provider<MessageExtras> messageExtrasProvider,
        Provider<NotifyApiSettings> settingsProvider, Provider<EventsStorage> analyticsProvider,
        Provider<NotifyModule.ContextHolder> contextHolderProvider, Provider<KeyValueStore> keyValueStoreProvider, Provider<NotifyApiComponent> apiComponentProvider) {
        this.busProvider = busProvider;
        this.stateActionHandlerProvider = stateActionHandlerProvider;
        this.messageExtrasProvider = messageExtrasProvider;
        this.settingsProvider = settingsProvider;
        this.analyticsProvider = analyticsProvider;
        this.contextHolderProvider = contextHolderProvider;
        this.keyValueStoreProvider = keyValueStoreProvider;
        this.apiComponentProvider = apiComponentProvider;
    }

    /**
     * Arguments follow the BannerManager constructor order, where settings comes before analytics.
     * Swapping two Lazy arguments of different types would not compile, but the order must still
     * match that constructor.
     */
    @Override
    public final BannerManager get() {
        return new BannerManager(busProvider.get(), DoubleCheck.lazy(stateActionHandlerProvider), DoubleCheck.lazy(messageExtrasProvider), DoubleCheck.lazy(settingsProvider), DoubleCheck.lazy(analyticsProvider), contextHolderProvider.get(), keyValueStoreProvider.get(), apiComponentProvider.get());
    }
}
