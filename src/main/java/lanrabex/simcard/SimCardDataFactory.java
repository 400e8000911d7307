/*
 * Dagger factory that builds a new SimCardDataHolderImpl on each get() call, handing it the
 * Context taken from the injected provider at that moment.
 */
package lanrabex.simcard;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class SimCardDataFactory implements Factory<SimCardDataHolderImpl> {
    public final Provider<Context> contextProvider;

    public SimCardDataFactory(final Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final SimCardDataHolderImpl get() {
        // The provider is queried on every call, not once at construction.
        return new SimCardDataHolderImpl(contextProvider.get());
    }
}
