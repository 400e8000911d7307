/*
 * Reacts to a count query on unreported events by clearing the stored immediate-report flag or
 * acting on it. With a zero count, or on an error, the flag is removed and committed. With a
 * positive count and the flag present, it posts a check-report event on the event manager's bus.
 */
package lanrabex.notifyapi;

import androidx.annotation.NonNull;

import java.util.List;

import lanrabex.core.KeyValueStore;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.support.DebugLog;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public final class UnreportedEventsListener implements EventsListener {

    public final EventManager eventManager;

    public UnreportedEventsListener(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Override
    public final void onCompleted(long count, @NonNull List<Event> immediate) {
        DebugLog.debug("EventManager", "Unreported events count: %s with immediate flag", count);

        if (count == 0L) {
            KeyValueStore storage = eventManager.getPreferences().get();
            storage.removeValue("events_has_immediate").commit();
        } else {
            KeyValueStore storage = eventManager.getPreferences().get();
            String value = storage.getValue("events_has_immediate");
            // Only the key's presence matters; any non-null stored value triggers the post, and
            // the flag itself is left in place.
            if (value != null) {
                eventManager.getEventBus().post(
                        EventFactory.create(EventType.EVENT_MANAGER_CHECK_REPORT, (Object) null));
            }
        }
    }

    @Override
    public final void onError(Exception e) {
        // A failed query also clears the flag, so later positive counts post nothing until the
        // flag is stored again.
        KeyValueStore storage = eventManager.getPreferences().get();
        storage.removeValue("events_has_immediate").commit();
        DebugLog.error("EventManager", "Failed to query events count", e);
    }
}
