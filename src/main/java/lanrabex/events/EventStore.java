package lanrabex.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.di.Initializable;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

/**
 * Queries return nothing directly. Their results are delivered through the EventsListener passed
 * in.
 */
public interface EventStore extends Initializable {

    /**
     * Создание событий
     *
     * @param name      - название события
     * @param value     - значение
     * @param payload   - содержимое
     * @param eventTime - время события
     */
    void collectEvent(@NonNull String name,
                      @Nullable Object value,
                      @Nullable Map<String, String> payload,
                      @NonNull String sessionId,
                      @Nullable String metadata,
                      int flags,
                      long eventTime);

    /**
     * Создание батча
     */
    void collectEventBatch(@NonNull Map<String, Object> events,
                           @NonNull String sessionId,
                           @Nullable String metadata,
                           int flags,
                           long eventTime);

    /**
     * Удаление событий
     *
     * @param events - ивенты для удаления
     */
    void removeTemporaryEvents(@NonNull List<Event> events);

    /**
     * Нерелеванатные ивенты переводим в нужное состояние
     *
     * @param events - ивенты для перевода
     */
    void recycleUnusedEvents(@NonNull List<Event> events);

    void delete();

    void queryTemporaryEventsCount(@NonNull EventsListener eventsListener);

    /**
     * usedEvents may be null. Results arrive through eventsListener, not as a return value.
     */
    void queryTemporaryEvents(int limit, @Nullable List<Event> usedEvents, @NonNull EventsListener eventsListener);

    /**
     * whereSelection and orderBy are both nullable, so implementations must accept a query with
     * neither set.
     */
    void queryPermanentEvents(@Nullable String whereSelection, @Nullable String orderBy,
                              @NonNull EventsListener eventsListener);

    @Override
    void initialize();
}
