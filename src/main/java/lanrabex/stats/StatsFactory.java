/*
 * Supplies TrackingNameRegistry instances to the dependency graph from one Context provider.
 */
package lanrabex.stats;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.tracking.TrackingNameRegistry;

/**
 * Builds a new tracking name registry on each get().
 */
@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class StatsFactory implements Factory<TrackingNameRegistry> {
    public final Provider<Context> contextProvider;

    public StatsFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override // javax.inject.Provider
    public final TrackingNameRegistry get() {
        // The context is fetched on each call, and every registry returned is new, starting with
        // no tracking name map and no current tracker.
        return new TrackingNameRegistry(this.contextProvider.get());
    }
}
