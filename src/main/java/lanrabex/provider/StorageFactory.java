/*
 * Dagger factory that wraps the AppInstance from its provider in a new InstanceStorage on each
 * get(). The AppInstance is resolved immediately, with no DoubleCheck wrapping.
 */
package lanrabex.provider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.core.AppInstance;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class StorageFactory implements Factory<InstanceStorage> {
  public final Provider<AppInstance> instanceProvider;

  public StorageFactory(Provider<AppInstance> instanceProvider) {
    this.instanceProvider = instanceProvider;
  }

  @Override
  public final InstanceStorage get() {
    return new InstanceStorage(instanceProvider.get());
  }
}
