package lanrabex.events;

import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Receiver of bus messages; registered for a list of {@link EventType}s through
 * {@link EventBus#register}.
 */
public interface MessageHandler {

    /**
     * Handles one message on the dispatcher thread.
     *
     * @param message the message; {@code what} is the ordinal of its {@link EventType}.
     * @return true when the message was handled. Other handlers registered for the same type
     * receive the message either way.
     */
    boolean handleMessage(@NonNull Message message);
}
