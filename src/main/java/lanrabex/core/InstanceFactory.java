/*
 * Dagger factory that constructs a new NotifyInstance from a Context taken from the provider on
 * every get(); it keeps no instance itself.
 */
package lanrabex.core;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class InstanceFactory implements Factory<NotifyInstance> {
    public final Provider<Context> contextProvider;

    public InstanceFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public NotifyInstance get() {
        return new NotifyInstance(contextProvider.get());
    }
}
