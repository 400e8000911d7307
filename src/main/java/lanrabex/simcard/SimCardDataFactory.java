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

    public SimCardDataFactory(final Provider<Context> context) {
        contextProvider = context;
    }

    @Override
    public final SimCardDataHolderImpl get() {
        final Context context = contextProvider.get();
        return new SimCardDataHolderImpl(context);
    }
}
