package lanrabex.core;

/**
 * Process-wide settings defaults, held by {@link Globals#sharedDefaults}.
 */
public final class SettingsCache {
}
