/*
 * Dagger wiring for RegistrationIdProvider. Four providers are held, and get() calls the context
 * and bus providers directly and passes the other two wrapped. The arguments follow the
 * constructor's order: context, bus, platform manager, settings store.
 */
package lanrabex.report;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.core.KeyValueStore;
import lanrabex.events.EventBus;
import lanrabex.push.RegistrationIdProvider;

import ru.pelraro.lanrabex.api.PlatformManager;

/**
 * Builds a new push token provider on each get(). The platform manager and the settings store are
 * wrapped in DoubleCheck.lazy, so each provider resolves them on first use.
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class ReportFactory implements Factory<RegistrationIdProvider> {
    public final Provider<Context> contextProvider;
    public final Provider<EventBus> eventBusProvider;
    public final Provider<PlatformManager> platformManagerProvider;
    public final Provider<KeyValueStore> keyValueStoreProvider;

    public ReportFactory(Provider<Context> contextProvider, Provider<EventBus> eventBusProvider,
                         Provider<PlatformManager> platformManagerProvider,
                         Provider<KeyValueStore> keyValueStoreProvider) {
        this.contextProvider = contextProvider;
        this.eventBusProvider = eventBusProvider;
        this.platformManagerProvider = platformManagerProvider;
        this.keyValueStoreProvider = keyValueStoreProvider;
    }

    @Override // javax.inject.Provider
    public final RegistrationIdProvider get() {
        // The settings store is first resolved by the isRegistered check in initialize. The
        // platform manager is resolved only when refreshToken runs, so an installation that
        // already has a stored token can initialize without touching the push platform.
        return new RegistrationIdProvider(this.contextProvider.get(), this.eventBusProvider.get(),
                DoubleCheck.lazy(this.platformManagerProvider), DoubleCheck.lazy(this.keyValueStoreProvider));
    }
}
