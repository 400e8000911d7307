/*
 * Declares an empty Dagger module that contributes no bindings of its own.
 */
package lanrabex.notifyapi;

import dagger.Module;

@Module
public abstract class NotifyModule {
}
