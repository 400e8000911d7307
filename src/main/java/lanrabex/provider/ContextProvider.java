/*
 * DelayedSettings built from a dispatcher component and a context. It is exposed as an injectable
 * type and adds no behavior of its own.
 */
package lanrabex.provider;

import android.content.Context;

import androidx.annotation.NonNull;

import javax.inject.Inject;

import lanrabex.di.DispatcherComponent;
import lanrabex.core.DelayedSettings;

public final class ContextProvider extends DelayedSettings {

    @Inject
    public ContextProvider(@NonNull DispatcherComponent dispatcher, @NonNull Context context) {
        super(dispatcher, context);
    }
}
