/*
 * Notification kinds; each ordinal serves as the system notification id.
 */
package lanrabex.bar;

public enum NotificationTag {
    SMS_CODE, CONTENT
}
