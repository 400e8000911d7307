/*
 * Dagger factory whose get() builds a new ProvidedComponent on every call; one shared factory
 * instance is held in InstanceHolder.INSTANCE.
 */
package lanrabex.support;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class ProviderFactory implements Factory<ProvidedComponent> {
   @Override
   public final ProvidedComponent get() {
      return new ProvidedComponent();
   }

   public static final class InstanceHolder {
      public static final ProviderFactory INSTANCE = new ProviderFactory();
   }
}
