package lanrabex.di;

import dagger.Module;

/**
 * Notify application module
 */
@Module
public abstract class AppModule {
}
