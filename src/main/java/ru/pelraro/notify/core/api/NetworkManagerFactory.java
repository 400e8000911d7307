/*
 * Dagger factory for NetworkManager: the constructor stores the four dependency providers, and
 * each get() reads them at that moment and passes their values straight into NetworkManagerImpl.
 */
package ru.pelraro.notify.core.api;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.events.EventBus;
import lanrabex.support.SslSocketFactoryProvider;

/**
 * Each get() builds a new NetworkManagerImpl; the SSL factory provider may give null.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class NetworkManagerFactory implements Factory<NetworkManager> {
    /**
     * The providers are held unresolved, so none of their values must exist when the factory is
     * built, only when get() is called.
     */
    public final Provider<Context> contextProvider;

    public final Provider<EventBus> eventBusProvider;

    public final Provider<NotifyModule.RuntimeSettings> runtimeSettingsProvider;

    public final Provider<SslSocketFactoryProvider> sslSocketFactoryProvider;

    public NetworkManagerFactory(Provider<Context> contextProvider,
                                 Provider<EventBus> eventBusProvider,
                                 Provider<NotifyModule.RuntimeSettings> runtimeSettingsProvider,
                                 Provider<SslSocketFactoryProvider> sslSocketFactoryProvider) {
        this.contextProvider = contextProvider;
        this.eventBusProvider = eventBusProvider;
        this.runtimeSettingsProvider = runtimeSettingsProvider;
        this.sslSocketFactoryProvider = sslSocketFactoryProvider;
    }

    @Override
    public NetworkManager get() {
        // Arguments follow the NetworkManagerImpl constructor order. Nothing is cached here, so
        // two calls give two managers, each with its own stateChangeScheduled flag and its own
        // event bus registration once initialized.
        return new NetworkManagerImpl(contextProvider.get(), eventBusProvider.get(), runtimeSettingsProvider.get(), sslSocketFactoryProvider.get());
    }
}
