package lanrabex.notifyapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

/**
 * Storage for collected events. The dedupId and dedupFlags arguments are passed together;
 * queryTemporaryEventsSync blocks the caller and never returns null.
 */
public interface EventsStorage extends lanrabex.di.Initializable {
    void collectEvent(@NonNull String eventKey,
                      @Nullable Object eventInfo,
                      @Nullable Map<String, String> params,
                      @Nullable String dedupId, int dedupFlags);
    void collectEventBatch(@NonNull Map<String, Object> events,
                           @Nullable String dedupId, int dedupFlags);
    void queryPermanentEvents(@Nullable String key,
                              @Nullable String sessionId,
                              @NonNull EventsListener listener);
    @NonNull
    List<Event> queryTemporaryEventsSync(int version, @Nullable List<Event> filter);
    void addListener(@NonNull List<String> eventKeys,
                     @NonNull NamedEventHandler listener);
    void removeEventList(@NonNull List<String> eventIds,
                         @NonNull NamedEventHandler eventHandler);

    @Override
    void initialize();
}
