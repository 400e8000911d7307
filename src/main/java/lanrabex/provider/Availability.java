/*
 * Six availability states: OK, a background or foreground requirement, an invalid background or
 * foreground time, and UNKNOWN.
 */
package lanrabex.provider;

public enum Availability {
    OK,
    REQUIRED_BACKGROUND,
    REQUIRED_FOREGROUND,
    BACKGROUND_TIME_INVALID,
    FOREGROUND_TIME_INVALID,
    UNKNOWN
}
