/*
 * Dagger factory with no dependencies: get() returns a new DefaultChannelConfig every time.
 */
package lanrabex.resources;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import lanrabex.bar.DefaultChannelConfig;

/**
 * Dagger factory of the channel settings; each get() builds a new DefaultChannelConfig.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class ResourceCacheFactory implements Factory<DefaultChannelConfig> {
    @Override
    public final DefaultChannelConfig get() {
        return new DefaultChannelConfig();
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when this class is first used, with no explicit
     * locking.
     */
    public static final class InstanceHolder {
        public static final ResourceCacheFactory INSTANCE = new ResourceCacheFactory();
    }
}
