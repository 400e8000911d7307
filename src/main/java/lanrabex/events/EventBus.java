package lanrabex.events;

import android.os.Message;

import androidx.annotation.NonNull;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Provider;

import lanrabex.di.DispatcherComponent;

/**
 * Message bus of the library. Handlers register for event types; a posted message goes to the
 * dispatcher thread of the core and there to every handler registered for its type.
 */
public class EventBus {

    /**
     * The core; resolved only when the first message is posted, because the bus is built before
     * the core.
     */
    @NonNull
    public final Provider<DispatcherComponent> core;

    /**
     * Registered handlers by type, in registration order.
     */
    @NonNull
    public final Map<EventType, List<MessageHandler>> handlers = new EnumMap<>(EventType.class);

    public EventBus(@NonNull Provider<DispatcherComponent> core) {
        this.core = core;
    }

    /**
     * Registers the handler for each of the given types.
     *
     * @param types   event types the handler receives.
     * @param handler the handler.
     */
    public void register(@NonNull List<EventType> types, @NonNull MessageHandler handler) {
        synchronized (handlers) {
            for (EventType type : types) {
                List<MessageHandler> list = handlers.get(type);
                if (list == null) {
                    // A CopyOnWriteArrayList lets deliver() iterate outside the lock while
                    // register() adds. A handler added during delivery gets only later messages.
                    list = new CopyOnWriteArrayList<>();
                    handlers.put(type, list);
                }
                list.add(handler);
            }
        }
    }

    /**
     * Posts the message to the dispatcher thread of the core, which hands it to
     * {@link #deliver(Message)}.
     *
     * @param message message built by {@link EventFactory}.
     */
    public void post(@NonNull Message message) {
        core.get().post(message);
    }

    /**
     * Hands the message to every handler registered for its type, on the calling thread.
     *
     * @param message the message.
     * @return true if at least one handler handled it.
     */
    public boolean deliver(@NonNull Message message) {
        List<MessageHandler> list;
        synchronized (handlers) {
            // message.what must be a valid EventType ordinal; any other value throws
            // ArrayIndexOutOfBoundsException. Messages from EventFactory always meet this.
            list = handlers.get(EventType.values()[message.what]);
        }
        boolean handled = false;
        if (list != null) {
            for (MessageHandler handler : list) {
                // The |= operator, not ||, makes sure every handler gets the message even after an
                // earlier one handled it.
                handled |= handler.handleMessage(message);
            }
        }
        return handled;
    }
}
