/*
 * Mutable holder whose fields callers read and write directly: raw maps of counts and payloads, an
 * ordered event list, and first and last event times.
 */
package lanrabex.events;

import java.util.HashMap;
import java.util.LinkedList;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

/**
 * класс, описывающий включает в себя данные об эвентах
 */
public final class EventStoreState {

    public final HashMap eventCounts = new HashMap<>();
    public final HashMap eventPayloads = new HashMap<>();
    public final LinkedList<Event> events = new LinkedList<>();

    public long firstEventTime;
    public long lastEventTime;
}
