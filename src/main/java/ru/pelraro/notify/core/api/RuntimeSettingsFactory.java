package ru.pelraro.notify.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * Dagger factory that hands out the module's single RuntimeSettings instance.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class RuntimeSettingsFactory implements Factory<NotifyModule.RuntimeSettings> {
  public final NotifyModule module;

  public RuntimeSettingsFactory(NotifyModule module) {
    this.module = module;
  }

  @Override
  public final NotifyModule.RuntimeSettings get() {
    // The field is final and set at construction, so the check only guards the provider contract.
    return Preconditions.checkNotNullFromProvides(module.settings);
  }

}
