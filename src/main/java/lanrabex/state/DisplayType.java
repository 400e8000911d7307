/*
 * Names three display kinds: push notification, activity and banner.
 */
package lanrabex.state;

public enum DisplayType {

    PushNotification,

    NotifyActivity,

    Banner,
}
