package ru.pelraro.notify.core.api;

import android.os.Message;

import androidx.annotation.NonNull;

/**
 * App hook for push events: it is told of every bus message routed to the logic of a push
 * notification, before the logic handles it.
 */
public interface NotifyPushListener {

    /**
     * @param eventTypeName name of the event type of the message
     * @param notificationId tracking id of the push the message is routed to
     * @param message the bus message itself
     */
    void onEvent(@NonNull String eventTypeName, @NonNull String notificationId, @NonNull Message message);
}
