package lanrabex.eventfilter;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

/**
 * One group of an events upload: its time interval, its events in order, the event each equal
 * event is aggregated into, and its session ids in first-seen order.
 */
public final class EventGroup {
    public long from;
    public long to;

    @NonNull
    public final LinkedList<Event> events = new LinkedList<>();

    /**
     * The keys rely on Event's equals and hashCode. An event changed after it was put here may no
     * longer be found.
     */
    @NonNull
    public final Map<Event, Event> aggregated = new HashMap<>();

    @NonNull
    public final Map<String, String> sessions = new LinkedHashMap<>();
}
