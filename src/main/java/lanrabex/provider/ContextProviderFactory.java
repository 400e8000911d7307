/*
 * Dagger factory that makes a new ContextProvider on each get(). It resolves the dispatcher and
 * context providers at that moment, not when the factory is constructed.
 */
package lanrabex.provider;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.di.ContextFactory;
import lanrabex.di.DispatcherComponent;
import lanrabex.notifyapi.DaggerNotifyApiComponent;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class ContextProviderFactory implements Factory<ContextProvider> {
  public final Provider<DispatcherComponent> dispatcherProvider;

  public final Provider<Context> contextProvider;

  /**
   * Takes the concrete ComponentProvider and ContextFactory but stores them as plain providers.
   * That way get() depends only on the Provider interface.
   */
  public ContextProviderFactory(
      DaggerNotifyApiComponent.ComponentProvider dispatcherProvider, ContextFactory contextProvider) {
    // Compiles only because ComponentProvider and ContextFactory are Providers of
    // DispatcherComponent and Context.
    this.dispatcherProvider = dispatcherProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public final ContextProvider get() {
    // Both dependencies are fetched eagerly, with no DoubleCheck wrapping.
    return new ContextProvider(dispatcherProvider.get(), contextProvider.get());
  }
}
