/*
 * Dagger wiring for AesFactory. Four providers are held, and get() passes the context, the lazily
 * wrapped settings, the bus and the list of referrer clients, in that order. Nothing is cached
 * here, so each call repeats all three direct provider lookups.
 */
package lanrabex.resources;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.List;

import javax.inject.Provider;

import lanrabex.crypto.AesFactory;
import lanrabex.events.EventBus;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

/**
 * Builds a new install-referrer component on each get(). The settings are wrapped in
 * DoubleCheck.lazy; the referrer clients are resolved here.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class ResourceLoaderFactory implements Factory<AesFactory> {
    public final Provider<Context> contextProvider;
    public final Provider<NotifyApiSettings> settingsProvider;
    public final Provider<EventBus> eventBusProvider;
    /**
     * Supplies the whole list of install-referrer clients as one value, not one provider per
     * client.
     */
    public final Provider<List<PlatformInstallReferrerClient>> clientsProvider;

    public ResourceLoaderFactory(Provider<Context> contextProvider, Provider<NotifyApiSettings> settingsProvider,
                                 Provider<EventBus> eventBusProvider,
                                 Provider<List<PlatformInstallReferrerClient>> clientsProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
        this.eventBusProvider = eventBusProvider;
        this.clientsProvider = clientsProvider;
    }

    @Override // javax.inject.Provider
    public final AesFactory get() {
        // The clients list is taken from its provider at each get(), so every built component gets
        // whatever list that provider returns then. Only the settings wait until the component
        // first asks for them, once per component.
        return new AesFactory(this.contextProvider.get(), DoubleCheck.lazy(this.settingsProvider),
                this.eventBusProvider.get(), this.clientsProvider.get());
    }
}
