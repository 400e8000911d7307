/*
 * Collects events from any thread and stores them through a single worker thread: callers enqueue
 * events, and a 500 ms debounced message makes the worker merge equal events and write them to a
 * temporary SQLite table in one transaction, or to an in-memory fallback buffer when the write
 * fails or that buffer is already in use. Listeners query the temporary events in timestamp order
 * together with the memory events. Removing them deletes the temp rows and folds the events into a
 * permanent table, which is trimmed to 1000 rows. Every database call runs in handleMessage on the
 * worker, which re-posts messages that arrive on other threads. The cache of compiled statements
 * and the open helper are shared state, reset together whenever the connection closes: after five
 * idle minutes, on stop, after a fatal error or on delete.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Message;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.di.Dispatcher;
import lanrabex.events.EventSorter;
import lanrabex.events.EventStore;
import lanrabex.annotation.JsonParser;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.core.api.NotifyModule;

public final class EventStorage implements MessageHandler, EventStore {
    /**
     * Idle time before the worker closes the connection: 5 minutes, or 300000 ms. Each message
     * handled on the worker re-arms this delay.
     */
    public static final long CONNECTION_TIMEOUT = TimeUnit.MINUTES.toMillis(5L);
    /**
     * Filled by collectEvent and collectEventBatch on callers' threads and drained only by
     * collectPendingEvents on the worker, so the queue has to be concurrent.
     */
    public final ConcurrentLinkedQueue<Event> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Opened lazily through getWritableDatabase or getReadableDatabase. It is closed on timeout,
     * API_STOP, a fatal worker error and deleteDatabase, always after statementCache has been
     * emptied.
     */
    public final SQLiteOpenHelper dbHelper;
    /**
     * Its started flag turns on the verbose tracing, the query timing logs and the EXTENDED
     * message decoding.
     */
    public final NotifyModule.ContextHolder traceConfig;
    /**
     * Its eventIndex map holds events that did not reach the database. While it has any entries,
     * collectPendingEvents skips the database and merges new events here too, until REMOVE_EVENTS
     * takes them out again.
     */
    public final EventSorter fallbackBuffer = new EventSorter();
    /**
     * One compiled statement per EventStatement ordinal, compiled on first use by getStatement.
     * Every path that closes dbHelper first sets all entries to null, so the next call compiles
     * again against the newly opened database.
     */
    public final SQLiteStatement[] statementCache = new SQLiteStatement[EventDbHelper.EventStatement.values().length];
    public final EventBus messageBus;
    /**
     * Resolved with get() inside insertPermEvents, once for each event, to read the
     * notify_save_events feature switch.
     */
    public final Lazy<NotifyApiSettings> apiSettings;
    /**
     * Worker thread whose handler delivers messages to this object's handleMessage; DbErrorHandler
     * receives anything the worker throws uncaught.
     */
    public final Dispatcher worker;
    public final Context context;
    /**
     * Becomes true only after a perm-table trim check finishes without an exception, so the check
     * repeats on later removals until one succeeds.
     */
    public boolean permTableSizeChecked = false;

    @Inject
    public EventStorage(@NonNull Context context,
                        @NonNull SQLiteOpenHelper dbHelper,
                        @NonNull Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                        @NonNull NotifyModule.ContextHolder traceConfig,
                        @NonNull EventBus messageBus,
                        @NonNull Lazy<NotifyApiSettings> apiSettings) {
        this.context = context;
        this.traceConfig = traceConfig;
        this.messageBus = messageBus;
        this.apiSettings = apiSettings;
        this.dbHelper = dbHelper;
        // The worker gets this storage as its message handler and a DbErrorHandler wrapped around
        // the injected handler, so a crash closes the database before it is reported further.
        this.worker = new Dispatcher("lanrabex_event_storage_worker", this, new DbErrorHandler(uncaughtExceptionHandler));
    }

    /**
     * Closes the database when the worker thread dies: it drops the cached statements, closes the
     * helper and then forwards the throwable to the wrapped handler.
     */
    public final class DbErrorHandler implements Thread.UncaughtExceptionHandler {
        public final Thread.UncaughtExceptionHandler delegate;
        public final EventStorage storage;

        public DbErrorHandler(@NonNull Thread.UncaughtExceptionHandler delegate) {
            // Refers to the enclosing EventStorage, the one whose cache and helper are shut down
            // here.
            this.storage = EventStorage.this;
            this.delegate = delegate;
        }

        @Override
        public final void uncaughtException(Thread thread, Throwable throwable) {
            DebugLog.debug("EventStorage", throwable, "Db fatal error in thread: %s", thread);
            try {
                // Emergency close of the database helper
                for (int i = 0; i < storage.statementCache.length; i++) {
                    storage.statementCache[i] = null;
                }
                // The statements were dropped above, before the helper closes the connection they
                // were compiled against.
                storage.dbHelper.close();
            } catch (Throwable e) {
                // A failure while closing is only logged, so the delegate below is still called.
                DebugLog.error("EventStorage", "Failed to proceed emergency db close");
            }
            // Always reached, whether the emergency close worked or not.
            delegate.uncaughtException(thread, throwable);
        }
    }


    /**
     * Collect events from pending cache and save them to the SQLite database or the in-memory buffer.
     */
    public void collectPendingEvents() {
        // Keyed by the event itself, so Event's equals and hashCode decide which events count as
        // the same group. The map is created only when the first event is polled, so an empty
        // queue returns without allocating.
        HashMap<Event, Event> events = null;
        Event event;
        while ((event = pendingEvents.poll()) != null) {
            if (events == null) {
                events = new HashMap<>();
            }

            // Join events with identical grouping keys.
            Event existingEvent;
            // When an equal event is already in the map, the later one is joined into it and
            // returned to the pool, leaving one entry per group.
            if ((existingEvent = events.get(event)) != null) {
                existingEvent.join(event);
                Event.recycle(event, null);
            } else {
                events.put(event, event);
            }
        }

        // No new collected events
        if (events == null) {
            // Nothing was polled, so no EVENTS_COLLECTED message is posted.
            return;
        }

        DebugLog.verbose("EventStorage", "collect events (count = %d)", events.size());

        // Keep using memory while the fallback buffer has events
        int count;
        // While memory already holds events, the new batch joins them instead of going to the
        // database, and the count of the merged events is posted.
        if (!fallbackBuffer.eventIndex.isEmpty()) {
            count = mergeIntoMemory(events);
            messageBus.post(EventFactory.create(EventType.EVENT_STORAGE_EVENTS_COLLECTED, count));
            return;
        }

        // Collect events to DB
        SQLiteDatabase database = null;
        Exception error = null;
        count = 0;
        long timeBegin = System.nanoTime();
        try {
            database = dbHelper.getWritableDatabase();
            // All inserts share one transaction. If any step throws, setTransactionSuccessful is
            // never reached, endTransaction rolls back, and the whole batch goes to the memory
            // path below.
            database.beginTransaction();

            for (Event eventForInsert : events.values()) {
                // Adds each merged event's own count, so the posted total reflects the events the
                // batch carries and not the number of rows written.
                count += eventForInsert.count;
                if (traceConfig.started) {
                    if (Event.isSumOnly(eventForInsert.flags)) {
                        DebugLog.verbose("EventStorage", "collect property: %s", eventForInsert);
                    } else {
                        DebugLog.verbose("EventStorage", "collect event: %s", eventForInsert);
                    }
                }
                insertTempEvent(database, eventForInsert);
            }

            database.setTransactionSuccessful();
            logQueryTime("insert temp events", timeBegin);
        } catch (SQLException e) {
            error = e;
        } catch (Throwable throwable) {
            // Non-SQL failures are wrapped so they take the same fallback path as SQL errors.
            error = new Exception(throwable);
        } finally {
            try {
                // inTransaction guards the case where getWritableDatabase threw before
                // beginTransaction ran.
                if (database != null && database.inTransaction()) {
                    database.endTransaction();
                }
            } catch (SQLException e) {
                // An error raised while ending the transaction replaces any earlier one and also
                // sends the batch to memory.
                error = e;
            }
        }

        if (error == null) {
            // Simply recycle all events
            Event.recycle(null, events.values());
        } else {
            DebugLog.debug("EventStorage", "Failed to collect events", error);

            // A corrupt or unopenable file is deleted, so the next getWritableDatabase starts from
            // a new empty database.
            if (error instanceof SQLiteDatabaseCorruptException || error instanceof SQLiteCantOpenDatabaseException) {
                deleteDatabase();
            }

            // Fall back to the in-memory buffer
            count = mergeIntoMemory(events);
        }
        // Does nothing when database stayed null or tracing is off.
        traceDatabaseState(database);
        messageBus.post(EventFactory.create(EventType.EVENT_STORAGE_EVENTS_COLLECTED, count));
    }

    /**
     * Fills the ten parameters of the temp-table insert and runs it. Any exception goes back to
     * collectPendingEvents, which rolls back the whole batch.
     */
    public void insertTempEvent(@NonNull SQLiteDatabase database, @NonNull Event event) {
        SQLiteStatement insertStatement = getStatement(database, EventDbHelper.EventStatement.INSERT_TEMP_EVENT_STATEMENT);
        insertStatement.bindString(1 /* sessionId */, event.sessionId);
        insertStatement.bindString(2 /* key */, event.key);

        String value;
        // An event with properties stores its value and properties together as one JSON
        // StorageValue; without properties the plain value is stored.
        if (event.properties != null && !event.properties.isEmpty()) {
            value = JsonParser.toJson(new Event.StorageValue(event.value, event.properties));
        } else {
            value = event.value;
        }
        // The value parameter is bound as NULL only when the chosen value is null.
        if (value == null) {
            insertStatement.bindNull(3 /* value */);
        } else {
            String valueToBind;
            if (event.properties != null && !event.properties.isEmpty()) {
                valueToBind = JsonParser.toJson(new Event.StorageValue(event.value, event.properties));
            } else {
                valueToBind = event.value;
            }
            insertStatement.bindString(3 /* value */, valueToBind);
        }
        // Sum, max and min stay NULL for events without a numeric value; createEvent sets all
        // three together for numbers.
        if (event.sumValue == null) {
            insertStatement.bindNull(4 /* sum_value */);
        } else {
            insertStatement.bindLong(4 /* sum_value */, event.sumValue);
        }
        if (event.maxValue == null) {
            insertStatement.bindNull(5 /* max_value */);
        } else {
            insertStatement.bindLong(5 /* max_value */, event.maxValue);
        }
        if (event.minValue == null) {
            insertStatement.bindNull(6 /* min_value */);
        } else {
            insertStatement.bindLong(6 /* min_value */, event.minValue);
        }
        insertStatement.bindLong(7 /* timestamp */, event.timestamp);
        // Holds how many occurrences this row stands for after joining, and not always 1.
        insertStatement.bindLong(8 /* count */, event.count);
        // Flag 8 marks a value stored together with its properties
        insertStatement.bindLong(9 /* flags */, event.flags | ((event.properties != null && !event.properties.isEmpty()) ? 8 : 0));

        // Left unbound when null, and clearBindings in getStatement makes that parameter NULL.
        if (event.metadata != null) {
            insertStatement.bindString(10, event.metadata);
        }
        insertStatement.execute();
    }

    /**
     * Logs the milliseconds elapsed since a System.nanoTime start, and only while tracing.
     * Example: a start of 1000000000 ns and a current value of 1250000000 ns give 250 ms.
     */
    public void logQueryTime(String what, long beginTime) {
        if (traceConfig.started) {
            DebugLog.debug("EventStorage", "query [%s] time: %d", what, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - beginTime));
        }
    }

    /**
     * Builds the event and queues it, then debounces collection: any pending COLLECT message is
     * removed and a new one is posted 500 ms later. Calls at 0, 300 and 600 ms therefore lead to a
     * single collection at about 1100 ms.
     */
    @Override
    public void collectEvent(@NonNull String key,
                             @Nullable Object value,
                             @Nullable Map<String, String> properties,
                             @NonNull String sessionId,
                             @Nullable String metadata,
                             int flags,
                             long timestamp) {
        Event event = createEvent(key, value, properties, sessionId, metadata, flags, timestamp);
        pendingEvents.offer(event);

        worker.getHandler().removeMessages(EventType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        worker.getHandler().sendEmptyMessageDelayed(EventType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), 500L);
    }

    /**
     * Picks how to build the event from the value's type. Null values and sum-only flags go
     * straight to Event.create, strings too, and arrays after simplifyArrays. A Long or Integer
     * gets a pooled event whose value is null and whose sum, max and min all hold the number.
     */
    @NonNull
    public static Event createEvent(@NonNull String key, @Nullable Object value, @Nullable Map<String, String> properties, @NonNull String sessionId, @Nullable String metadata, int flags, long timestamp) {
        Event event;

        Long longValue = null;
        if (value != null && !Event.isSumOnly(flags)) {
            if (value instanceof String) {
                // String value
                event = Event.create(key, value, properties, sessionId, metadata, flags, timestamp);
            } else {
                if (value instanceof Long) {
                    longValue = (Long) value;
                } else if (value instanceof Integer) {
                    // An Integer is widened to long, so 5 becomes 5L.
                    longValue = (long) (int) value;
                }
                if (longValue != null) {
                    // Long or int value
                    if (Event.isSumOnly(flags)) {
                        event = Event.create(key, longValue, properties, sessionId, metadata, flags, timestamp);
                    } else {
                        event = Event.obtain();

                        // Setup cached event
                        HashSet<Event.Property> eventProperties;
                        // A null or empty map yields no property set at all.
                        if (properties == null || properties.isEmpty()) {
                            eventProperties = null;
                        } else {
                            eventProperties = new HashSet<>(properties.size());
                            for (Map.Entry<String, String> entry : properties.entrySet()) {
                                eventProperties.add(new Event.Property(entry.getKey(), entry.getValue()));
                            }
                        }
                        // Value 42 gives sum 42, max 42, min 42 and count 1. Later joins and
                        // foldPermEvent add to the sum and widen the max and min from these
                        // starting numbers.
                        event.setValues(key, null /* value */, eventProperties,
                                longValue, longValue, longValue,
                                flags, timestamp, 1 /* count */, sessionId, metadata, null, Boolean.FALSE);
                    }
                } else {
                    // Try to handle other types like array of ints, longs, strings etc...
                    value = simplifyArrays(value);
                    event = Event.create(key, value, properties, sessionId, metadata, flags, timestamp);
                }
            }
        } else {
            event = Event.create(key, value, properties, sessionId, metadata, flags, timestamp);
        }

        return event;
    }

    /**
     * Turns int, long and String arrays into their Arrays.toString text: new int[]{1, 2} becomes
     * "[1, 2]" and new String[]{"a", "b"} becomes "[a, b]". Other array types and non-arrays come
     * back as given.
     */
    private static Object simplifyArrays(@NonNull Object value) {
        Class componentType = value.getClass();
        if (componentType.isArray()) {
            componentType = componentType.getComponentType();
            if (componentType == int.class) {
                value = Arrays.toString((int[]) value);
            } else if (componentType == long.class) {
                value = Arrays.toString((long[]) value);
            } else if (componentType == String.class) {
                value = Arrays.toString((String[]) value);
            }
        }
        return value;
    }

    /**
     * Each map entry becomes its own event, without properties, sharing the session, metadata,
     * flags and timestamp. The collect delay is re-armed once for the whole batch.
     */
    @Override
    public void collectEventBatch(@NonNull Map<String, Object> events, @NonNull String sessionId, @Nullable String metadata, int flags, long timestamp) {
        for (Map.Entry<String, Object> entry : events.entrySet()) {
            Event event = createEvent(entry.getKey(), entry.getValue(), null, sessionId, metadata, flags, timestamp);
            pendingEvents.offer(event);
        }

        worker.getHandler().removeMessages(EventType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        worker.getHandler().sendEmptyMessageDelayed(EventType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), 500L);
    }

    /**
     * Writes the events removed from the temp table into the perm table. Each event is first tried
     * as an update of existing rows and inserted only when none matched. It runs inside the
     * transaction opened by the REMOVE_EVENTS case.
     */
    public void insertPermEvents(@NonNull SQLiteDatabase database, @NonNull List<Event> events) {
        long totalTime = 0L;
        int insertedCount = 0;
        int updatedCount = 0;
        int skippedCount = 0;

        try {
            // Temp ids already written. An upload with aggregation joins equal events into the
            // first of them, which then also carries the temp ids of the others; those others
            // are skipped so their count is not added twice.
            HashSet<Long> storedIds = new HashSet<>();

            for (Event event : events) {

                // Skip events when saving is disabled or the event is flagged with bit 1
                if (!apiSettings.get().isFeatureEnabled("notify_save_events") || (event.flags & 1) == 1) {
                    skippedCount++;
                    continue;
                }
                // An event is skipped only when all of its temp ids were already written by an
                // earlier event. Example: a first event written with ids {5, 6, 7} causes a later
                // event with {5, 6} to be skipped. An empty id list never triggers this.
                if (event.tempIds != null && !event.tempIds.isEmpty() && storedIds.containsAll(event.tempIds)) {
                    skippedCount++;
                    continue;
                }
                if (event.tempIds != null) {
                    storedIds.addAll(event.tempIds);
                }
                long current = System.nanoTime();
                // updatePermEvent returns false both when no row matched and when duplicate
                // property rows were just deleted; either way one fresh row is inserted.
                if (updatePermEvent(database, event)) {
                    updatedCount++;
                } else {
                    insertPermEvent(database, event);
                    insertedCount++;
                }
                // Only the update or insert is timed, so skipped events add nothing to the
                // average.
                totalTime += System.nanoTime() - current;
            }

            logInsertStats(insertedCount, updatedCount, skippedCount, totalTime);
        } catch (SQLiteFullException e) {
            DebugLog.error("EventStorage", "Failed to insert perm events");
            try {
                // Compiled on the spot instead of through getStatement, so it does not enter the
                // statement cache.
                int deleted = database.compileStatement(EventDbHelper.deleteAllPermEvents).executeUpdateDelete();
                DebugLog.debug("EventStorage", "All %d perm events deleted", deleted);
            } catch (SQLiteFullException f) {
                DebugLog.debug("EventStorage", "Failed to delete perm events", f);
            }
        }
    }

    /**
     * Logs the counts and the average time per written row. Example: 9000000 ns over 2 inserts and
     * 1 update gives 3000000 ns, logged as 3 ms. With no writes the average stays 0, which avoids
     * dividing by zero.
     */
    public void logInsertStats(int insertedCount, int updatedCount, int skippedCount, long totalTime) {
        if (!traceConfig.started) return;

        long averageTime = 0;

        // Calculate average query time
        if (insertedCount + updatedCount != 0) {
            averageTime = totalTime / (insertedCount + updatedCount);
        }
        DebugLog.verbose(
                "EventStorage",
                "inserted into perm db count: %d\n" +
                        "updated in perm db count: %d\n" +
                        "skipped in perm db count: %d\n" +
                        "average insert/update time: %d",
                insertedCount, updatedCount, skippedCount, TimeUnit.NANOSECONDS.toMillis(averageTime)
        );
    }

    /**
     * Passes the list to the worker. After a successful removal the worker recycles these events,
     * so they belong to the storage from this point on.
     */
    @Override
    public void removeTemporaryEvents(@NonNull List<Event> events) {
        Message msg = EventFactory.create(EventType.EVENT_STORAGE_REMOVE_EVENTS, events);
        worker.getHandler().sendMessage(msg);
    }

    /**
     * Returns the events to the pool at once, on the caller's thread.
     */
    @Override
    public void recycleUnusedEvents(@NonNull List<Event> events) {
        Event.recycle(null, events);
    }

    /**
     * Runs on the worker. Pending events are flushed first so the newest ones can be selected.
     * Rows come back in timestamp and rowid order, and any free room up to limit is filled with
     * memory events. If the database fails, the listener gets memory events only, or onError when
     * memory is empty.
     */
    public void selectTempEvents(int limit, @Nullable List<Event> excludedEvents, @NonNull EventsListener listener) {
        collectPendingEvents();
        DebugLog.verbose("EventStorage", "query temp events (limit = %d)", limit);

        Cursor cursor = null;
        Exception exception = null;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            // Check events sequence boarders to avoid extra rows query
            if (excludedEvents != null) {
                // A non-null list must hold at least one event; an empty one throws here, and the
                // catch-all below turns that into an error.
                Event first = excludedEvents.get(0);
                // Used only in the log lines below.
                Long firstId = first.tempIds == null || first.tempIds.isEmpty() ? null : first.tempIds.peekFirst();
                Event last = excludedEvents.get(excludedEvents.size() - 1);
                Long lastId = last.tempIds == null || last.tempIds.isEmpty() ? null : last.tempIds.peekFirst();

                // When the last excluded event has no temp id, as with a memory event, the
                // shortcut is skipped and the full query runs.
                if (lastId != null) {
                    // Query the max temp event id
                    final long timeBegin = System.nanoTime();
                    final long maxId;
                    maxId = getStatement(database, EventDbHelper.EventStatement.SELECT_MAX_ID_STATEMENT).simpleQueryForLong();
                    logQueryTime("query max temp event id", timeBegin);

                    // If both events are still in persistent storage return using previous query result (excluded events)
                    if (maxId != lastId) {
                        DebugLog.debug("EventStorage", "event range boarders (%d, %d) are not valid now", firstId, lastId);
                    } else {
                        DebugLog.verbose("EventStorage", "event range boarders (%d, %d) are still in temp db", firstId, lastId);
                        listener.onCompleted(excludedEvents.size(), excludedEvents);
                        return;
                    }
                }
            }

            final long timeBegin = System.nanoTime();
            // rowid is selected first so that Event.fromCursor gets the temp id. Sorting by rowid
            // after timestamp gives a fixed order for equal timestamps. Locale.US keeps the LIMIT
            // number in plain digits.
            cursor = database.rawQuery(String.format(Locale.US, "SELECT %s, * FROM %s ORDER BY %s, %s ASC LIMIT %d", "rowid", "tmp_events", "timestamp", "rowid", limit), null);
            LinkedList<Event> events = new LinkedList<>();
            if (cursor.moveToFirst()) {
                do {
                    Event event = Event.fromCursor(cursor);
                    events.add(event);
                } while (cursor.moveToNext());
            }
            // Runs before memory events are appended, so the interval end always falls on a
            // database row.
            markIntervalEnd(database, events);

            // Example: limit 50 and 30 rows from the database leave room for up to 20 memory
            // events, taken earliest first by timeComparator.
            if (events.size() < limit && !fallbackBuffer.eventIndex.isEmpty()) {
                int requestedCount = limit - events.size();
                List<Event> memoryEvents;
                if (fallbackBuffer.eventIndex.isEmpty()) {
                    memoryEvents = Collections.emptyList();
                } else {
                    int resultSize = Math.min(requestedCount, fallbackBuffer.eventIndex.size());
                    // The queue holds the buffer's own event objects and not copies; they stay in
                    // eventIndex until REMOVE_EVENTS takes them out.
                    PriorityQueue<Event> queue = new PriorityQueue<>(fallbackBuffer.eventIndex.size(), EventSorter.timeComparator);
                    queue.addAll(fallbackBuffer.eventIndex.values());
                    memoryEvents = new ArrayList<>(resultSize);

                    while (!queue.isEmpty() && memoryEvents.size() < requestedCount) {
                        memoryEvents.add(queue.poll());
                    }
                }
                events.addAll(memoryEvents);
            }

            logQueryTime("select temp events", timeBegin);
            logSelectedEvents(events);
            listener.onCompleted(events.size(), events);
        } catch (SQLiteDatabaseCorruptException e) {
            exception = e;
            // The damaged file is removed, and the exception then leads to the memory answer or to
            // onError below.
            deleteDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            exception = e;
            deleteDatabase();
        } catch (Throwable e) {
            // Any other failure, whether from the query, from marking the interval end or from the
            // listener, is wrapped so it ends in the same error path.
            exception = new Exception(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // With memory events available the listener still gets a result, up to limit memory events
        // in time order, and onError is used only when memory is empty.
        if (exception != null) {
            if (fallbackBuffer.eventIndex.isEmpty()) {
                listener.onError(exception);
            } else {
                List<Event> memoryEvents;
                if (fallbackBuffer.eventIndex.isEmpty()) {
                    memoryEvents = Collections.emptyList();
                } else {
                    int resultSize = Math.min(limit, fallbackBuffer.eventIndex.size());
                    PriorityQueue<Event> queue = new PriorityQueue<>(fallbackBuffer.eventIndex.size(), EventSorter.timeComparator);
                    queue.addAll(fallbackBuffer.eventIndex.values());
                    memoryEvents = new ArrayList<>(resultSize);

                    while (!queue.isEmpty() && memoryEvents.size() < limit) {
                        memoryEvents.add(queue.poll());
                    }
                }
                listener.onCompleted(memoryEvents.size(), memoryEvents);
            }
            DebugLog.debug("EventStorage", "failed to query temp events", exception);
        }
    }

    /**
     * Flags the last selected row as an interval end with MARK_INTERVAL_END, using the first temp
     * id of the last event. The in-memory event's intervalEnd is set only when exactly one row
     * changed. A full disk or an I/O error is only logged and leaves the flag false; the
     * IllegalStateExceptions reach the catch-all in selectTempEvents.
     */
    public void markIntervalEnd(@NonNull SQLiteDatabase database, @NonNull LinkedList<Event> events) {
        try {
            if (!events.isEmpty()) {
                Event lastEvent = events.getLast();
                SQLiteStatement statement = getStatement(database, EventDbHelper.EventStatement.MARK_INTERVAL_END_STATEMENT);
                // tempIds is read with peekFirst, so its first element is taken as the id of the
                // row this event came from.
                Long tempId = lastEvent.tempIds == null || lastEvent.tempIds.isEmpty() ? null : lastEvent.tempIds.peekFirst();
                if (tempId != null) {
                    statement.bindLong(1, tempId);
                    int updated = statement.executeUpdateDelete();
                    if (updated == 1) {
                        lastEvent.intervalEnd = true;
                    } else {
                        throw new IllegalStateException("Can't mark last event as an interval end");
                    }
                } else {
                    throw new IllegalStateException("Temp id must be not null");
                }
            }
        } catch (SQLiteFullException | SQLiteDiskIOException e) {
            DebugLog.debug("EventStorage", e, "Failed to mark event as an interval end");
        }
    }

    /**
     * Logs each selected event while tracing, with the word property for sum-only events and event
     * for the rest.
     */
    public void logSelectedEvents(LinkedList<Event> events) {
        if (traceConfig.started) {
            for (Event event : events) {
                if (Event.isSumOnly(event.flags)) {
                    DebugLog.verbose("EventStorage", "selected temp property %s", event);
                } else {
                    DebugLog.verbose("EventStorage", "selected temp event %s", event);
                }
            }
        }
    }

    /**
     * The pending queue is cleared at once on the caller's thread. Deleting the file is posted to
     * the worker, so it runs after the messages already queued there.
     */
    @Override
    public void delete() {
        pendingEvents.clear();
        Message msg = EventFactory.create(EventType.EVENT_STORAGE_CLEAR, (Object) null);
        worker.getHandler().sendMessage(msg);
    }

    @Override
    public void queryTemporaryEventsCount(@NonNull EventsListener listener) {
        // The count reaches the listener later, from the worker thread, through countTempEvents.
        Message msg = EventFactory.create(EventType.EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT, listener);
        worker.getHandler().sendMessage(msg);
    }

    @Override
    public void queryTemporaryEvents(int limit, @Nullable List<Event> excludedList, @NonNull EventsListener listener) {
        // The arguments are packed as limit, exclusion list and listener, the order in which
        // handleMessage reads them at indexes 0, 1 and 2.
        Message msg = EventFactory.create(EventType.EVENT_STORAGE_QUERY_TEMP_EVENTS, limit, excludedList, listener);
        worker.getHandler().sendMessage(msg);
    }

    @Override
    public void queryPermanentEvents(@Nullable String whereSelection, @Nullable String orderBy, @NonNull EventsListener listener) {
        // Both strings go to EventDbHelper.buildPermEventsQuery on the worker, and a null means
        // that part is left out by the builder.
        Message msg = EventFactory.create(EventType.EVENT_STORAGE_QUERY_PERM_EVENTS, whereSelection, orderBy, listener);
        worker.getHandler().sendMessage(msg);
    }

    @Override
    public void initialize() {
        // Subscribes to the three API lifecycle types and hands each message to the worker's
        // handler; handleMessage has a case for each. Any other type returns false.
        messageBus.register(Arrays.asList(EventType.API_STOP, EventType.API_RESET, EventType.API_SHUTDOWN), new MessageHandler() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                EventType eventType = EventFactory.getType(msg, "EventStorage");
                switch (eventType) {
                    case API_STOP:
                    case API_RESET:
                    case API_SHUTDOWN: {
                        worker.getHandler().dispatch(msg);
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Messages arriving on any other thread are re-sent to the worker, so every database
        // access happens on one thread.
        if (!worker.getHandler().isCurrentThread()) {
            worker.getHandler().sendMessage(msg);
            return true;
        }

        // Send delayed clear connection message
        worker.getHandler().removeMessages(EventType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
        // Every handled message pushes the idle close 5 minutes further out. The timeout case
        // below removes the copy posted here, so the connection closes once and stays closed until
        // the next message.
        worker.getHandler().sendEmptyMessageDelayed(EventType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal(), CONNECTION_TIMEOUT);

        // EXTENDED decoding is used only while tracing.
        EventType eventType = EventFactory.getType(msg, "EventStorage", traceConfig.started ? EventFactory.MessageFactoryMode.EXTENDED : EventFactory.MessageFactoryMode.NONE);

        switch (eventType) {
            // Collect pending events
            case EVENT_STORAGE_COLLECT_EVENT: {
                collectPendingEvents();
                break;
            }

            // Select temp events and send count to the listener
            case EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT: {
                // This message carries the listener as its only argument.
                EventsListener listener = EventFactory.getArg(msg);
                countTempEvents(listener);
                break;
            }

            // Select events and send results to the listener
            case EVENT_STORAGE_QUERY_TEMP_EVENTS: {
                // Get method args
                int eventLimit = EventFactory.getArg(msg, 0);
                List<Event> excludedEvents;
                EventsListener listener;
                // obj must be the Object[] built by queryTemporaryEvents; anything else throws
                // IllegalArgumentException on the worker.
                if (msg.obj != null && msg.obj instanceof Object[]) {
                    Object args[] = (Object[]) msg.obj;
                    excludedEvents = (List<Event>) args[1];
                    listener = EventFactory.getArg(msg, 2);
                } else {
                    DebugLog.error("MessageBusUtils", String.format(Locale.US, "Argument list must be non null (%s)", EventFactory.messageNames[msg.what]));
                    throw new IllegalArgumentException("Argument list must be non null");
                }

                selectTempEvents(eventLimit, excludedEvents, listener);
                break;
            }

            // Select permanent events and send results to the listener
            case EVENT_STORAGE_QUERY_PERM_EVENTS: {
                String whereSelection = EventFactory.getArg(msg, 0);
                String orderBy = EventFactory.getArg(msg, 1);
                EventsListener listener = EventFactory.getArg(msg, 2);
                DebugLog.verbose("EventStorage", "query perm events (%s, %s)", whereSelection, orderBy);
                Cursor cursor = null;
                Exception error = null;

                LinkedList<Event> events = new LinkedList<>();
                try {
                    long timeBegin = System.nanoTime();

                    String queryPermEvents = EventDbHelper.buildPermEventsQuery(whereSelection, orderBy);

                    // A readable connection is enough here because the query only reads.
                    SQLiteDatabase database = dbHelper.getReadableDatabase();
                    cursor = database.rawQuery(queryPermEvents, null);
                    if (cursor.moveToFirst()) {
                        do {
                            // Perm rows are read with fromCursorSummary, unlike temp rows, which
                            // use fromCursor.
                            Event event = Event.fromCursorSummary(cursor);
                            events.add(event);
                        } while (cursor.moveToNext());
                    }
                    if (traceConfig.started) {
                        for (Event iterEvent : events) {
                            DebugLog.verbose("EventStorage", "perm event %s", iterEvent);
                        }
                    }
                    // The listener runs before the timing log, so the logged time also includes
                    // the listener's own work.
                    listener.onCompleted(events.size(), events);
                    logQueryTime("select perm events", timeBegin);
                } catch (Exception e) {
                    // Any Exception from building, running or reading the query goes to the
                    // listener's onError.
                    error = e;
                    listener.onError(error);
                    DebugLog.debug("EventStorage", "failed to query perm events", error);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }

            // Remove temporary events
            case EVENT_STORAGE_REMOVE_EVENTS: {
                // obj must be the list posted by removeTemporaryEvents.
                if (msg.obj == null) {
                    DebugLog.error("MessageBusUtils", String.format(Locale.US, "Argument list must be non null (%s)", EventFactory.messageNames[msg.what]));
                    throw new IllegalArgumentException("Argument list must be non null");
                }
                //noinspection unchecked
                List<Event> events = (List<Event>) msg.obj;
                DebugLog.verbose("EventStorage", "remove tmp events (size = %d)", events.size());

                // An empty list returns early, which also skips the perm trim check and the
                // tracing below.
                if (events.isEmpty()) {
                    break;
                }

                // Try to remove events in memory temporary
                if (!events.isEmpty() && !fallbackBuffer.eventIndex.isEmpty()) {
                    int memoryCount = fallbackBuffer.eventIndex.size();
                    List<Event> keptEvents = new LinkedList<>();
                    for (Event event : events) {
                        if ((event.tempIds != null && event.tempIds.size() > 0) || fallbackBuffer.eventIndex.remove(event) == null) {
                            keptEvents.add(event);
                        }
                    }
                    DebugLog.debug("FallbackEventBuffer", "Removed: %d, left: %d,  skipped: %d",
                            memoryCount - fallbackBuffer.eventIndex.size(), fallbackBuffer.eventIndex.size(), keptEvents.size());
                    // From here on only the database-backed events are handled.
                    events = keptEvents;
                }

                // Nothing remove in DB
                if (events.isEmpty()) {
                    DebugLog.debug("EventStorage", "No storage events to remove, in memory temp count: %d", fallbackBuffer.eventIndex.size());
                    break;
                }

                SQLiteDatabase database = null;
                Exception exception = null;
                long removeTimeBegin = System.nanoTime();
                try {
                    // Check events id's range to delete
                    TreeSet<Long> idSet = new TreeSet<>();
                    // idSet ends up with every temp id sorted and without duplicates, and useRange
                    // is true when those ids form an unbroken run.
                    boolean useRange = checkIdRange(events, idSet);

                    DebugLog.verbose("EventStorage", "remove tmp events (has range = %s)", useRange);
                    database = dbHelper.getWritableDatabase();
                    database.beginTransaction();
                    // Each id must delete exactly one row; otherwise the exception rolls back all
                    // deletions and perm writes of this batch.
                    if (!useRange) {
                        // Delete events one by one
                        for (long id : idSet) {
                            SQLiteStatement deleteStatement = getStatement(database, EventDbHelper.EventStatement.DELETE_TEMP_EVENT_STATEMENT);
                            deleteStatement.bindLong(1 /* id */, id);
                            long deleted = deleteStatement.executeUpdateDelete();
                            if (deleted != 1) throw new IllegalStateException("Failed to delete event");
                        }
                    } else {
                        // Deletes the rows from idSet.first() to idSet.last() at once. Example:
                        // ids {10, 11, 12} bind 10 and 12 and must delete exactly 3 rows, or the
                        // transaction rolls back.
                        SQLiteStatement rangeDeleteStatement = getStatement(database, EventDbHelper.EventStatement.DELETE_TEMP_EVENT_RANGE_STATEMENT);
                        rangeDeleteStatement.bindLong(1 /* left */, idSet.first());
                        rangeDeleteStatement.bindLong(2 /* right */, idSet.last());
                        long deleted = rangeDeleteStatement.executeUpdateDelete();
                        if (deleted != idSet.size()) {
                            DebugLog.error("EventStorage", String.format(Locale.US, "Failed to delete ranged events (expected: %d, actual: %d)", idSet.size(), deleted));
                            throw new IllegalStateException("Failed to delete ranged events");
                        }
                    }
                    // Shares the transaction with the deletions, so rows leave the temp table and
                    // reach the perm table together, or neither happens.
                    insertPermEvents(database, events);

                    database.setTransactionSuccessful();
                    logQueryTime("remove temp events", removeTimeBegin);

                    // Simply recycle when work is done
                    Event.recycle(null, events);
                } catch (SQLException e) {
                    exception = e;
                } catch (Throwable e) {
                    exception = new Exception(e);
                } finally {
                    try {
                        if (database != null && database.inTransaction()) {
                            database.endTransaction();
                        }
                    } catch (SQLException e) {
                        exception = e;
                    }
                }

                if (exception != null) {
                    DebugLog.debug("EventStorage", "Failed to remove temp events", exception);

                    // Same recovery as in collectPendingEvents: the unusable file is deleted and
                    // recreated on the next open.
                    if (exception instanceof SQLiteDatabaseCorruptException || exception instanceof SQLiteCantOpenDatabaseException) {
                        deleteDatabase();
                    }

                    // Clear permanent storage
                    if (exception instanceof SQLiteFullException && database != null) {
                        try {
                            int deleted = database.compileStatement(EventDbHelper.deleteAllPermEvents).executeUpdateDelete();
                            DebugLog.debug("EventStorage", "All %d perm events deleted", deleted);
                        } catch (SQLiteFullException e) {
                            DebugLog.debug("EventStorage", "Failed to delete perm events", e);
                        }
                    }
                }

                // Trims the perm table after removals until one check completes without an
                // exception.
                if (!permTableSizeChecked) {
                    DebugLog.verbose("EventStorage", "check perm table size");
                    boolean transaction = false;
                    long timeBegin = System.nanoTime();
                    SQLiteDatabase permDatabase = null;
                    try {
                        permDatabase = dbHelper.getWritableDatabase();

                        long permCount = getStatement(permDatabase, EventDbHelper.EventStatement.SELECT_PERM_EVENT_COUNT_STATEMENT).simpleQueryForLong();
                        DebugLog.verbose("EventStorage", "perm events count = %d", permCount);

                        // Keep at most 1000 perm events
                        long extraEventsCount = permCount - 1000L;
                        if (extraEventsCount > 0) {
                            transaction = true;
                            permDatabase.beginTransaction();
                            SQLiteStatement deleteStatement = getStatement(permDatabase, EventDbHelper.EventStatement.DELETE_PERM_EVENT_STATEMENT);
                            deleteStatement.bindLong(1, extraEventsCount);
                            long removedCount = deleteStatement.executeUpdateDelete();
                            // A different removed count is only logged; the transaction still
                            // commits and the flag below is still set.
                            if (removedCount != extraEventsCount) {
                                DebugLog.error("EventStorage", "failed to remove extra perm events");
                            } else {
                                DebugLog.verbose("EventStorage", "perm events deleted count = %d", removedCount);
                            }
                            permDatabase.setTransactionSuccessful();
                        }
                        logQueryTime("check perm table size", timeBegin);
                        // Set even when nothing had to be deleted; an exception skips this line,
                        // so the check runs again next time.
                        permTableSizeChecked = true;
                    } catch (Throwable e) {
                        DebugLog.debug("EventStorage", "Failed to check perm events table size", e);
                    } finally {
                        // transaction is true only when this block began one, so it never ends a
                        // transaction it did not open.
                        if (permDatabase != null && transaction) {
                            try {
                                if (permDatabase.inTransaction()) {
                                    permDatabase.endTransaction();
                                }
                            } catch (SQLException e) {
                                DebugLog.debug("EventStorage", "Failed to check perm events table size (trx)", e);
                            }
                        }
                    }
                }

                // database is null when the failure came before getWritableDatabase returned, and
                // then nothing is traced.
                traceDatabaseState(database);

                // Trace permanent events
                if (traceConfig.started && database != null) {
                    Cursor cursor = null;
                    int limit = Integer.MAX_VALUE;
                    try {
                        String selectOrdered = String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC LIMIT %d",
                                "perm_events", "timestamp", limit);
                        cursor = database.rawQuery(selectOrdered, null);
                        HashMap<String, List<Event>> storageEventsMap = new HashMap<>();
                        LinkedList<Event> storageEvents = new LinkedList<>();
                        if (cursor.moveToFirst()) {
                            do {
                                Event event = Event.fromCursorSummary(cursor);
                                // Builds the category string: the key alone for sum-only events,
                                // otherwise the key, value and properties joined. Key "open" with
                                // value "main" and no properties gives "openmain".
                                if (event.extra == null) {
                                    event.extra = Event.isSumOnly(event.flags) ?
                                            event.key : event.key + (event.value == null ? "" : event.value) + (event.properties == null ? "" : event.properties);
                                }
                                List<Event> eventList = storageEventsMap.get(event.extra);
                                if (eventList == null) {
                                    eventList = new LinkedList<>();
                                    if (event.extra == null) {
                                        event.extra = Event.isSumOnly(event.flags) ? event.key : event.key + (event.value == null ? "" : event.value) + (event.properties == null ? "" : event.properties);
                                    }
                                    storageEventsMap.put(event.extra, eventList);
                                }
                                eventList.add(event);
                                storageEvents.add(event);
                            } while (cursor.moveToNext());
                            // The rows are in ascending timestamp order, so the first and last
                            // list entries give the time range.
                            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                            cal.setTimeInMillis(storageEvents.getFirst().timestamp);
                            String firstEventTime = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();
                            cal.setTimeInMillis(storageEvents.getLast().timestamp);
                            String lastEventTime = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();
                            DebugLog.verbose("EventStorage", "events in perm db count: %d\n" +
                                            "event categories in perm db count: %d\n" +
                                            "from %s(%d) to %s(%d)",
                                    storageEvents.size(),
                                    storageEventsMap.size(),
                                    firstEventTime,
                                    storageEvents.getFirst().timestamp,
                                    lastEventTime,
                                    storageEvents.getLast().timestamp
                            );
                        }
                        // Only the temporary copies read for tracing go back to the pool here.
                        Event.recycle(null, storageEvents);
                    } catch (Throwable e) {
                        DebugLog.debug("EventStorage", "failed to read perm events for tracing", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                break;
            }

            // Drop the database
            case EVENT_STORAGE_CLEAR:
                // deleteDatabase runs here on the worker, after any messages queued before the
                // CLEAR.
                deleteDatabase();
                break;

            // Close database connection after inactivity
            case EVENT_STORAGE_CONNECTION_TIMEOUT: {
                DebugLog.debug("EventStorage", "Close connection after timeout");
                // Also removes the timeout message that was re-posted at the start of this call,
                // so the close does not repeat.
                worker.getHandler().removeMessages(eventType.ordinal());

                // Cached statements belong to the connection being closed, so they are dropped
                // first.
                for (int i = 0; i < statementCache.length; i++) {
                    statementCache[i] = null;
                }
                dbHelper.close();
                break;
            }

            case API_STOP: {
                DebugLog.debug("EventStorage", "Close connection and stop dispatcher");
                for (int i = 0; i < statementCache.length; i++) {
                    statementCache[i] = null;
                }
                dbHelper.close();
                // Drops every queued message and callback on the worker, including pending collect
                // and timeout messages; events already in pendingEvents stay there until the next
                // collection.
                if (worker.handler != null) worker.handler.removeCallbacksAndMessages(null);
                break;
            }

            case API_RESET: {
                // delete() posts CLEAR, which this same worker handles after the current message.
                delete();
                break;
            }

            case API_SHUTDOWN: {
                worker.shutdown();
                break;
            }

            default:
                // Any type without a case here is rejected with an exception on the worker.
                throw new IllegalArgumentException("EventStorage is not implemented");
        }
        return true;
    }

    /**
     * Gathers the temp ids of all events into idSet and reports whether they form an unbroken run:
     * {4, 5, 6} gives true, {4, 6} gives false. A null id list throws. If every list is empty,
     * idSet stays empty and first() throws NoSuchElementException, which the caller handles as a
     * failed removal.
     */
    public boolean checkIdRange(@NonNull List<Event> events, @NonNull TreeSet<Long> idSet) {
        long timeBegin = System.nanoTime();
        for (Event event : events) {
            if (event.tempIds != null) {
                idSet.addAll(event.tempIds);
            } else {
                throw new IllegalStateException("Temporary event must have an assigned tempId");
            }
        }

        boolean useRange = true;
        // The walk starts at the smallest id, so the first step compares it with itself and is
        // passed over by the equals check.
        Long prev = idSet.first();
        for (Long id : idSet) {
            if (!prev.equals(id)) {
                // prev + 1 is a long, so id is unboxed and the two are compared by value, not by
                // reference.
                if (prev + 1 != id) {
                    useRange = false;
                    break;
                }
                prev = id;
            }
        }
        logQueryTime("check range", timeBegin);

        if (traceConfig.started) {
            DebugLog.verbose("EventStorage", "event range (%d, %d) check result: %s", idSet.first(), idSet.last(), useRange);
        }
        return useRange;
    }

    /**
     * Sum-only (property) events are updated in place, matched by key; other events are folded into
     * their row by foldPermEvent. The result is true when existing rows absorbed the event and false
     * when none matched, several matching property rows were deleted, or a constraint failed. In
     * insertPermEvents, false leads to an insert.
     */
    public boolean updatePermEvent(@NonNull SQLiteDatabase database, @NonNull Event event) throws SQLException {
        if (!Event.isSumOnly(event.flags)) {
            return foldPermEvent(database, event);
        }

        try {
            // The property update binds the value, then the timestamp, then the key that selects
            // the rows.
            SQLiteStatement updateStatement = getStatement(database, EventDbHelper.EventStatement.UPDATE_PERM_PROPERTY_STATEMENT);

            // Bind values
            if (event.value == null) {
                updateStatement.bindNull(1);
            } else {
                updateStatement.bindString(1, event.value);
            }
            updateStatement.bindLong(2, event.timestamp);
            updateStatement.bindString(3, event.key);

            // Example: two stored rows for key lang give updated == 2. The delete below then also
            // removes 2, the result is false, and insertPermEvents writes one new row.
            int updated = updateStatement.executeUpdateDelete();
            if (updated == 0) {
                return false; // No events to update found
            } else if (updated == 1) {
                return true; // One event updated, everything is fine
            }

            // Several rows updated: delete the property rows by key, so insertPermEvents writes the
            // one row again
            SQLiteStatement deleteStatement = getStatement(database, EventDbHelper.EventStatement.DELETE_PERM_PROPERTY_STATEMENT);
            deleteStatement.bindString(1 /* key */, event.key);
            int deleted = deleteStatement.executeUpdateDelete();
            // A delete count that differs from the update count throws; inside REMOVE_EVENTS that
            // rolls back the whole batch.
            if (deleted == updated) {
                return false;
            } else {
                DebugLog.error("EventStorage", String.format(Locale.US, "Failed to delete property (deleted count: %d, updated count: %d)", deleted, updated));
                throw new IllegalStateException("Failed to delete property");
            }
        } catch (SQLiteConstraintException ignored) {
            // Constraint violation is reported as not updated
        }

        return false;
    }

    /**
     * Adds a repeated event to its perm row: a numeric event adds its sum and count and widens max
     * and min, any other event adds its count; both keep the newer timestamp. Returns false when no
     * row of the same key (and, without a number, the same value) exists.
     */
    public boolean foldPermEvent(@NonNull SQLiteDatabase database, @NonNull Event event) throws SQLException {
        SQLiteStatement statement;
        if (event.sumValue != null) {
            statement = getStatement(database, EventDbHelper.EventStatement.UPDATE_PERM_EVENT_LONG_STATEMENT);
            statement.bindLong(1 /* sum */, event.sumValue);
            // Numeric events are expected to carry max and min whenever they carry a sum, as
            // createEvent sets all three together; a null here would fail when the Long is
            // unboxed.
            statement.bindLong(2 /* max */, event.maxValue);
            statement.bindLong(3 /* min */, event.minValue);
            statement.bindLong(4 /* count */, event.count);
            statement.bindLong(5 /* timestamp */, event.timestamp);
            statement.bindString(6 /* key */, event.key);
        } else {
            statement = getStatement(database, EventDbHelper.EventStatement.UPDATE_PERM_EVENT_STATEMENT);
            statement.bindLong(1 /* count */, event.count);
            statement.bindLong(2 /* timestamp */, event.timestamp);
            statement.bindString(3 /* key */, event.key);
            // Left unbound when null, which matches rows whose value IS NULL.
            if (event.value != null) {
                statement.bindString(4 /* value */, event.value);
            }
        }
        // Any positive count counts as absorbed, even when several rows matched.
        return statement.executeUpdateDelete() > 0;
    }

    /**
     * Adds the event as a new perm row. Values left unbound are stored as NULL because getStatement
     * cleared the bindings.
     */
    public void insertPermEvent(@NonNull SQLiteDatabase database, @NonNull Event event) throws SQLException {
        SQLiteStatement statement = getStatement(database, EventDbHelper.EventStatement.INSERT_PERM_EVENT_STATEMENT);
        statement.bindString(1 /* key */, event.key);
        if (event.value != null) {
            statement.bindString(2 /* value */, event.value);
        }
        if (event.sumValue != null) {
            statement.bindLong(3 /* sum_value */, event.sumValue);
        }
        if (event.maxValue != null) {
            statement.bindLong(4 /* max_value */, event.maxValue);
        }
        if (event.minValue != null) {
            statement.bindLong(5 /* min_value */, event.minValue);
        }
        statement.bindLong(6 /* timestamp */, event.timestamp);
        statement.bindLong(7 /* count */, event.count);
        // Flags are stored exactly as the event holds them.
        statement.bindLong(8 /* flags */, event.flags);
        // A failed insert throws to insertPermEvents; only SQLiteFullException is handled there,
        // any other error rolls back the caller's transaction.
        statement.executeInsert();
    }

    /**
     * While tracing and with an open database, logs every temp row plus every memory event: the
     * total, the memory count, the number of distinct groups by Event equality and the first and
     * last timestamps.
     */
    public void traceDatabaseState(@Nullable SQLiteDatabase database) {
        if (!traceConfig.started) return;

        Cursor cursor = null;

        // Trace temporary events
        if (database != null) {
            HashMap<Event, List<Event>> storageEventsMap = new HashMap<>();
            LinkedList<Event> storageEvents = new LinkedList<>();
            int limit = Integer.MAX_VALUE;

            // Collect all temp events
            try {
                // Reads every temp row in the same order selectTempEvents uses.
                String selectOrdered = String.format(Locale.US, "SELECT %s, * FROM %s ORDER BY %s, %s ASC LIMIT %d", "rowid",
                        "tmp_events", "timestamp", "rowid", limit);
                cursor = database.rawQuery(selectOrdered, null);
                if (cursor.moveToFirst()) {
                    do {
                        Event event = Event.fromCursor(cursor);
                        List<Event> eventList = storageEventsMap.get(event);
                        if (eventList == null) {
                            eventList = new LinkedList<>();
                            storageEventsMap.put(event, eventList);
                        }
                        eventList.add(event);
                        storageEvents.add(event);
                    } while (cursor.moveToNext());
                } else {
                    DebugLog.verbose("EventStorage", "temp db is empty");
                }
                Event.recycle(null, storageEvents);
            } catch (Throwable e) {
                DebugLog.debug("EventStorage", "failed to read temp events for tracing", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Collect all events in memory collector, trying to sort them by time
            if (!fallbackBuffer.eventIndex.isEmpty()) {
                PriorityQueue<Event> memoryEvents;
                if (fallbackBuffer.eventIndex.isEmpty()) {
                    memoryEvents = null;
                } else {
                    memoryEvents = new PriorityQueue<>(fallbackBuffer.eventIndex.size(), EventSorter.timeComparator);
                    memoryEvents.addAll(fallbackBuffer.eventIndex.values());
                }
                while (memoryEvents != null && !memoryEvents.isEmpty()) {
                    // Add to map
                    Event event = memoryEvents.poll();
                    List<Event> eventList = storageEventsMap.get(event);
                    if (eventList == null) {
                        eventList = new LinkedList<>();
                        storageEventsMap.put(event, eventList);
                    }
                    eventList.add(event);
                    storageEvents.add(event);
                }
            }

            // Log results
            if (!storageEvents.isEmpty()) {
                Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                cal.setTimeInMillis(storageEvents.getFirst().timestamp);
                String firstEventTime = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();
                cal.setTimeInMillis(storageEvents.getLast().timestamp);
                String lastEventTime = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", cal).toString();
                DebugLog.verbose("EventStorage", "events in temp db count: %d\n" +
                                "events in temp memory count: %d\n" +
                                "event categories in temp db count: %d\n" +
                                "from %s(%d) to %s(%d)",
                        storageEvents.size(),
                        fallbackBuffer.eventIndex.size(),
                        storageEventsMap.size(),
                        firstEventTime,
                        storageEvents.getFirst().timestamp,
                        lastEventTime,
                        storageEvents.getLast().timestamp
                );
            }
        }
    }

    /**
     * Merges a batch into eventIndex and joins equal events into the entry already there. It
     * returns the sum of the batch's counts taken before joining; for two events with counts 2 and
     * 3, that is 5. The events now belong to the buffer.
     */
    public int mergeIntoMemory(HashMap<Event, Event> events) {
        int count = 0;
        for (Event event : events.values()) {
            count += event.count;

            // Sanity check for event that came from db - error
            if (event.tempIds != null && event.tempIds.size() > 0) {
                throw new IllegalStateException("Can't insert events from the storage");
            }

            Event existingEvent = fallbackBuffer.eventIndex.get(event);
            if (existingEvent != null) {
                existingEvent.join(event);
            } else {
                fallbackBuffer.eventIndex.put(event, event);
            }
        }
        DebugLog.debug("EventStorage", "In memory events count: %d, collected count: %d", fallbackBuffer.eventIndex.size(), events.size());
        return count;
    }


    /**
     * Returns the cached statement for the type, compiling it against the given database on first
     * use. Bindings are cleared on every call, so values from the previous use never carry over
     * and unbound parameters run as NULL. The cache stays valid only until it is cleared on the
     * next close.
     */
    public SQLiteStatement getStatement(@NonNull SQLiteDatabase database, EventDbHelper.EventStatement statementType) {
        SQLiteStatement statement = statementCache[statementType.ordinal()];
        if (statement == null) {
            String sql;
            switch (statementType) {
                case INSERT_TEMP_EVENT_STATEMENT:
                    sql = EventDbHelper.insertTempEvent;
                    break;
                case DELETE_TEMP_EVENT_STATEMENT:
                    sql = EventDbHelper.deleteTempEvent;
                    break;
                case DELETE_TEMP_EVENT_RANGE_STATEMENT:
                    sql = EventDbHelper.deleteTempEventRange;
                    break;
                case INSERT_PERM_EVENT_STATEMENT:
                    sql = EventDbHelper.insertPermEvent;
                    break;
                case UPDATE_PERM_EVENT_STATEMENT:
                    sql = EventDbHelper.updatePermEvent;
                    break;
                case UPDATE_PERM_EVENT_LONG_STATEMENT:
                    sql = EventDbHelper.updatePermEventLong;
                    break;
                case SELECT_TEMP_EVENT_COUNT_STATEMENT:
                    sql = EventDbHelper.selectTempEventCount;
                    break;
                case SELECT_PERM_EVENT_COUNT_STATEMENT:
                    sql = EventDbHelper.selectPermEventCount;
                    break;
                case SELECT_MAX_ID_STATEMENT:
                    sql = EventDbHelper.selectMaxId;
                    break;
                case MARK_INTERVAL_END_STATEMENT:
                    sql = EventDbHelper.markIntervalEnd;
                    break;
                case DELETE_PERM_EVENT_STATEMENT:
                    sql = EventDbHelper.trimPermEvents;
                    break;
                case UPDATE_PERM_PROPERTY_STATEMENT:
                    sql = EventDbHelper.updatePermProperty;
                    break;
                case DELETE_PERM_PROPERTY_STATEMENT:
                    sql = EventDbHelper.deletePermProperty;
                    break;
                default:
                    // Types without SQL assigned here fail with the enum name.
                    throw new IllegalArgumentException(statementType.name());
            }
            // The compile log is gated by the module's shared context holder and not by
            // traceConfig.
            if (NotifyFacade.getModule().contextHolder.started) {
                DebugLog.debug("EventStorage", "compile statement type %s: \n%s\n", statementType, sql);
            }
            // Compiled against the database passed on first use; later calls reuse this statement
            // even when handed another database object, until the cache is cleared.
            statement = database.compileStatement(sql);
            statementCache[statementType.ordinal()] = statement;
        }
        statement.clearBindings();
        return statement;
    }

    /**
     * Used after corrupt-file or open errors and on CLEAR. Once the file is gone, the next
     * getWritableDatabase or getReadableDatabase on the helper creates an empty one.
     */
    public void deleteDatabase() {
        DebugLog.debug("EventStorage", "delete database started");

        // Reset statement cache
        for (int i = 0; i < statementCache.length; i++) {
            statementCache[i] = null;
        }

        // Close the helper before deleting the database file
        dbHelper.close();
        // Do not drop tables but whole database
        if (!context.deleteDatabase("collected_events.db")) {
            DebugLog.error("EventStorage", "failed to delete database");
        }
        DebugLog.debug("EventStorage", "database has been dropped successfully");
    }

    /**
     * Flushes pending events and then reports the temp row count plus the number of memory
     * entries. Example: 40 rows and 3 memory entries give 43. The list passed to the listener is
     * always empty.
     */
    public void countTempEvents(@NonNull EventsListener listener) {
        collectPendingEvents();

        DebugLog.verbose("EventStorage", "query temp events count");

        Exception exception = null;
        long count = 0;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            long timeBegin = System.nanoTime();
            count = getStatement(database, EventDbHelper.EventStatement.SELECT_TEMP_EVENT_COUNT_STATEMENT).simpleQueryForLong();
            // Adds map entries and not their joined counts, so a memory event that joined five
            // occurrences adds 1.
            count += fallbackBuffer.eventIndex.size();
            logQueryTime("query temp events", timeBegin);
            DebugLog.verbose("EventStorage", "temp events count = %d", count);
            //noinspection unchecked
            listener.onCompleted(count, Collections.emptyList());
        } catch (SQLiteDatabaseCorruptException e) {
            exception = e;
            deleteDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            exception = e;
            deleteDatabase();
        } catch (Throwable e) {
            exception = new Exception(e);
        }

        // A failure still yields a count when memory holds events, the memory entry count alone;
        // onError is used only when memory is empty.
        if (exception != null) {
            if (fallbackBuffer.eventIndex.isEmpty()) {
                listener.onError(exception);
            } else {
                //noinspection unchecked
                listener.onCompleted(fallbackBuffer.eventIndex.size(), Collections.emptyList());
            }
            DebugLog.debug("EventStorage", "failed to query temp events count", exception);
        }
    }

}
