package lanrabex.bar;

import androidx.annotation.NonNull;

/**
 * Shows and cancels bar notifications, keyed by the notification key.
 */
public interface Notifier {
    void show(@NonNull BarNotification bn);
    void cancel(@NonNull BarNotification bn);

    void cancel(@NonNull String eventId);
    void cancelAll();
}
