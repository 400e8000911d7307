/*
 * Supplies the module's single ContextHolder to the dependency graph, reading the module field on
 * every get() and failing with a NullPointerException if it is null.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class ContextHolderFactory implements Factory<NotifyModule.ContextHolder> {
  public final NotifyModule module;

  public ContextHolderFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  public final NotifyModule.ContextHolder get() {
    return Preconditions.checkNotNullFromProvides(module.contextHolder);
  }

}
