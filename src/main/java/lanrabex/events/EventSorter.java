/*
 * Holds a shared comparator ordering events by ascending timestamp, plus a per-instance map keyed
 * by event.
 */
package lanrabex.events;

import java.util.Comparator;
import java.util.HashMap;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

public final class EventSorter {

    /**
     * сортирует события по времени по возрастанию
     */
    public static final Comparator<Event> timeComparator = (first, second) -> {
        // Behaves like Long.compare, with no subtraction to overflow: timestamps 5 and 9 give -1,
        // and equal ones give 0.
        if (first.timestamp < second.timestamp) {
            return -1;
        } else if (first.timestamp == second.timestamp) {
            return 0;
        } else {
            return 1;
        }
    };
    public final HashMap<Event, Event> eventIndex = new HashMap<>();
}
