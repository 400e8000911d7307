/*
 * Contract for showing and cancelling status-bar notifications, implemented by
 * NotificationBarManager.
 */
package lanrabex.bar;

import androidx.annotation.NonNull;

public interface Notifier {
    void show(@NonNull BarNotification barNotification);
    void cancel(@NonNull BarNotification barNotification);

    void cancel(@NonNull String key);
    void cancelAll();
}
