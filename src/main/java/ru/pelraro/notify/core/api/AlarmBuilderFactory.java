/*
 * Dagger factory that builds a new AlarmBuilder on every get, resolving the context and
 * RuntimeSettings providers at that moment. Its scope metadata is empty, so the binding is
 * unscoped.
 */
package ru.pelraro.notify.core.api;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class AlarmBuilderFactory implements Factory<AlarmBuilder> {
    public final Provider<Context> contextProvider;

    public final Provider<NotifyModule.RuntimeSettings> settingsProvider;

    public AlarmBuilderFactory(Provider<Context> contextProvider,
                               RuntimeSettingsFactory settingsProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public AlarmBuilder get() {
        return new AlarmBuilder(contextProvider.get(), settingsProvider.get());
    }
}
