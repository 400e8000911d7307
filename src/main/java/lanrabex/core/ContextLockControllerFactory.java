/*
 * Dagger factory that builds a ContextLockController from the stored context provider; get() does
 * not cache, so each call yields a new instance.
 */
package lanrabex.core;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.di.ContextFactory;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ContextLockControllerFactory implements Factory<ContextLockController> {
  public final Provider<Context> contextProvider;

  /**
   * A ContextFactory is accepted here, so it must be a Provider<Context> for this assignment to
   * compile.
   */
  public ContextLockControllerFactory(ContextFactory contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ContextLockController get() {
    return new ContextLockController(contextProvider.get());
  }
}
