/*
 * Declares what an event store offers: recording single events or batches, querying stored events
 * either asynchronously through a listener or synchronously, and keeping handlers registered
 * against event keys that are invoked with named events. It also carries an initialize step from
 * the Initializable contract.
 */
package lanrabex.notifyapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

/**
 * Storage for collected events. The metadata and eventFlags arguments are passed together;
 * queryTemporaryEventsSync blocks the caller and never returns null.
 */
public interface EventsStorage extends lanrabex.di.Initializable {
    void collectEvent(@NonNull String eventKey,
                      @Nullable Object eventInfo,
                      @Nullable Map<String, String> params,
                      @Nullable String metadata, int eventFlags);
    void collectEventBatch(@NonNull Map<String, Object> events,
                           @Nullable String metadata, int eventFlags);
    void queryPermanentEvents(@Nullable String whereSelection,
                              @Nullable String orderBy,
                              @NonNull EventsListener listener);
    @NonNull
    List<Event> queryTemporaryEventsSync(int limit, @Nullable List<Event> excludedEvents);
    /**
     * One handler is registered against a whole list of event keys in a single call.
     */
    void addListener(@NonNull List<String> eventKeys,
                     @NonNull NamedEventHandler listener);
    void removeListener(@NonNull List<String> eventKeys,
                        @NonNull NamedEventHandler eventHandler);

    @Override
    void initialize();
}
