/*
 * Holds one SettingsCache instance shared process-wide through a static field.
 */
package lanrabex.core;

public abstract class Globals {

    public static final SettingsCache sharedDefaults = new SettingsCache();
}
