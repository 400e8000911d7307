/*
 * Models one analytics event in memory, with the fields needed to merge repeated events, and
 * reuses Event objects through a shared static queue to cut allocations. Instances come from
 * obtain, directly or through fromCursor, fromCursorSummary and create, and each of these fills
 * them with setValues. recycle hands objects back, and trimPool drops batches once the oldest has
 * idled for 30 seconds. equals and hashCode decide which events may be merged: flags and key must
 * match, plus value, properties and metadata unless sum-only bit 2 is set. join then folds one
 * such event into another, adding counts and row ids.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lanrabex.annotation.JsonParser;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;

import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class Event {

    /**
     * объект хранения для события
     */
    public static final class StorageValue implements Gsonable {

        /**
         * Event value stored next to the properties when both are kept as one JSON text; may be
         * null.
         */
        @Nullable
        private String value;
        private Set<Property> properties;

        public StorageValue() {}

        public StorageValue(@Nullable String value, @NonNull Set<Property> properties) {
            this.value = value;
            this.properties = properties;
        }

        /**
         * Static accessors that take the instance; fromCursor calls them after parsing, and a null
         * argument throws NullPointerException.
         */
        public static String getValue(StorageValue value) {
            return value.value;
        }

        /**
         * Returns a raw Set, which fromCursor assigns to Set<Property> through an unchecked
         * conversion.
         */
        public static Set getProperties(StorageValue value) {
            return value.properties;
        }
    }

    /**
     * Name and value pair attached to an event. equals and hashCode use both parts, so two events
     * whose property sets hold equal pairs compare as equal.
     */
    public static final class Property implements Gsonable {

        private String name;
        private Object value;

        public Property() {
        }

        public Property(@NonNull String name, @NonNull Object value) {
            this.name = name;
            this.value = value;
        }

        public final String getName() {
            return this.name;
        }

        public final Object getValue() {
            return value;
        }

        /**
         * Requires non-null name and value on this object, as the two-argument constructor
         * demands; one made with the empty constructor and never filled throws
         * NullPointerException here and in hashCode.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Property property = (Property) o;
            return this.name.equals(property.name) && this.value.equals(property.value);
        }

        @Override
        public final int hashCode() {
            int result = this.name.hashCode();
            result = 31 * result + this.value.hashCode();
            return result;
        }

        @Override
        public final String toString() {
            return "{" +
                    "name='" + this.name + '\'' +
                    ", value=" + this.value +
                    '}';
        }
    }

    /**
     * Idle time after which trimPool may drop pooled objects: 30 seconds, held in nanoseconds so
     * it can be compared with System.nanoTime differences.
     */
    public static final long recycleTimeoutNanos = TimeUnit.SECONDS.toNanos(30);

    /**
     * recycle adds nothing once the pool holds more than 1000 objects, and it caps a collection so
     * that the pool counted at entry plus the accepted objects is at most 1000.
     */
    private static final int maxObjectPoolSize = 1000;
    /**
     * 100; trimPool skips pools of at most 1.5 times this, which is 150, and sizes its batches
     * from it.
     */
    private static final int minObjectPoolSize = maxObjectPoolSize / 10;

    /**
     * FIFO queue of idle events shared by all threads; the head is the earliest recycled object,
     * and trimPool checks its age.
     */
    public static final ConcurrentLinkedQueue<Event> pool = new ConcurrentLinkedQueue<>();
    /**
     * These counters only feed the debug logs. createdCount counts constructor calls, while
     * obtainCount and recycleCount count calls to obtain and recycle.
     */
    public static final AtomicInteger createdCount = new AtomicInteger(0);
    public static final AtomicInteger recycleCount = new AtomicInteger(0);
    public static final AtomicInteger obtainCount = new AtomicInteger(0);

    /**
     * Set by recycle and cleared by obtain; recycle throws IllegalStateException when it sees
     * true, so the same object is never queued twice.
     */
    public volatile boolean recycled = false;

    /**
     * System.nanoTime taken when the object was pooled, and 0 while it is in use.
     */
    public volatile long recycledAt = 0L;

    /**
     * Part of the merge identity in equals and hashCode, and must be non-null there.
     */
    public String key;

    /** время последнего изменения события */
    public long timestamp;

    /** флаги события */
    public int flags;

    /** значение (опционально) */
    public String value;

    /** число которое можно просуммировать (опционально) */
    public Long sumValue;

    /** максимальное значение (опционально) */
    public Long maxValue;

    /** минимальное значение (опционально) */
    public Long minValue;

    /** счётчик событий, объединённых в одно */
    public int count;

    /**
     * Not part of equality; join takes it from whichever event has the later or equal timestamp.
     */
    public String sessionId;

    /** дополнительная информация о событии (опционально) */
    public String metadata;

    /**
     * fromCursor reads column 11 as true for 1, false for any other number and null for SQL NULL;
     * create and fromCursorSummary set false.
     */
    public Boolean intervalEnd;

    /**
     * Reset to null by every setValues call; nothing else here writes it.
     */
    public String extra;

    /** список идентификаторов событий для которых произведено объединение event'ов (опционально) */
    public LinkedList<Long> tempIds = null;

    /** свойства события (опционально) */
    public Set<Property> properties = null;

    /**
     * Counts every allocation, including those obtain makes when the pool is empty.
     */
    public Event() {
        createdCount.incrementAndGet();
    }

    /**
     * Returns a pooled object when one is available, otherwise a new one. A pooled object still
     * holds its old field values, so callers must call setValues before using it.
     */
    @NonNull
    public static Event obtain() {
        // Logs the totals on every 1000th call, so at most one call in a thousand pays for the
        // formatting.
        if (obtainCount.incrementAndGet() % 1000 == 0) {
            DebugLog.debug("Event", String.format(Locale.US,
                    "total event object count: %d (from: %d)", createdCount.get(), obtainCount.get()
            ));
        }

        Event event;
        if ((event = pool.poll()) != null) {
            event.recycled = false;
            event.recycledAt = 0;
        } else {
            return new Event();
        }

        return event;
    }

    /**
     * Returns an event, a collection of events, or both to the pool; passing neither throws
     * IllegalArgumentException. When the pool is over its limit, the objects are not marked
     * recycled and are left for garbage collection.
     */
    public static void recycle(@Nullable Event event,
                               @Nullable Collection<Event> eventsCollection) {
        if (event == null && eventsCollection == null) {
            throw new IllegalArgumentException();
        }

        // Taken once at entry and used for the limit checks and for trimPool, so objects offered
        // during this call are not counted.
        int objectsCount = pool.size();

        if (recycleCount.incrementAndGet() % 100 == 0) {
            DebugLog.debug("Event", String.format(Locale.US,
                    "event object pool size: %d (total recycle count: %d)", objectsCount, recycleCount.get()
            ));
        }

        if (objectsCount > maxObjectPoolSize) {
            DebugLog.warn("Event", "peak object pool size reached");
            return;
        }

        if (event != null) {
            if (event.recycled) {
                throw new IllegalStateException("Can't recycle one object twice");
            }

            // Trimming happens before the offer, so the object being returned cannot be dropped in
            // the same call.
            trimPool(objectsCount);

            event.recycled = true;
            event.recycledAt = System.nanoTime();
            pool.offer(event);
        }

        if (eventsCollection != null) {
            // With an event also given, only one element of the collection is accepted. Otherwise
            // the count is capped by the room left: a pool of 990 and a collection of 30 accepts
            // 10.
            int objectsAcceptedForRecycle = (event == null
                    ? eventsCollection.size()
                    : 1);

            if (objectsCount + objectsAcceptedForRecycle > maxObjectPoolSize) {
                objectsAcceptedForRecycle = (maxObjectPoolSize - objectsCount);
            }

            int index = 0;

            trimPool(objectsCount);

            // An already-recycled element throws IllegalStateException after earlier elements have
            // been pooled; the element just past the cap is still checked before the loop breaks.
            for (Event eventFromCollection : eventsCollection) {
                if (eventFromCollection.recycled) {
                    throw new IllegalStateException("Can't recycle one object twice");
                }

                if (++index > objectsAcceptedForRecycle) {
                    break;
                }

                eventFromCollection.recycled = true;
                eventFromCollection.recycledAt = System.nanoTime();
                pool.offer(eventFromCollection);
            }
        }
    }

    /**
     * Drops idle objects from the head in batches sized from startPoolSize, which is the size seen
     * by the caller, not the current size.
     */
    public static void trimPool(int startPoolSize) {
        // minObjectPoolSize times 1.5 is 150, so trimming starts only with 151 or more objects.
        if (startPoolSize <= minObjectPoolSize * 1.5) {
            // небольшой пул не проверяем
            return;
        }

        int remaining;
        // Only the head's age is checked; once it is old enough, a whole batch is polled whatever
        // the ages of the others. The inner loop polls startPoolSize minus 99 objects: with 200,
        // it removes 101 and leaves 99. The outer loop repeats only if every poll succeeded and
        // 100 or more objects still remain, which can happen when other threads add objects
        // meanwhile.
        do {
            Event top;
            if ((top = pool.peek()) == null) {
                return;
            }

            // Comparing the difference of two nanoTime readings keeps the test correct even if the
            // counter overflows.
            if (System.nanoTime() - top.recycledAt < recycleTimeoutNanos) {
                // нижний объект в очереди еще не оставался простаивать так долго
                return;
            }

            // удаляем пачками
            for (remaining = startPoolSize - minObjectPoolSize; remaining >= 0 && pool.poll() != null; remaining--) {
            }
        } while (remaining <= 0 && pool.size() >= minObjectPoolSize);
    }

    /**
     * Reads one stored row by column position: 0 id, 1 session id, 2 key, 3 value or JSON, 4 sum,
     * 5 max, 6 min, 7 timestamp, 8 count, 9 flags, 10 metadata, 11 interval end. The row id ends
     * up in tempIds through setValues.
     */
    @NonNull
    public static Event fromCursor(@NonNull Cursor cursor) {
        String key = cursor.getString(2);
        String metadata = cursor.getString(10);
        String jsonValue = cursor.getString(3);
        Long sumValue = (cursor.isNull(4)
                ? null
                : cursor.getLong(4));
        Long maxValue = (cursor.isNull(5)
                ? null
                : cursor.getLong(5));
        Long minValue = (cursor.isNull(6)
                ? null
                : cursor.getLong(6));
        int count = cursor.getInt(8);
        long timestamp = cursor.getLong(7);
        int flags = cursor.getInt(9);
        long id = cursor.getLong(0);
        String sessionId = cursor.getString(1);
        Boolean intervalEnd = (cursor.isNull(11) ? null : cursor.getInt(11) == 1);

        String value = null;
        Set<Property> properties = null;
        // при флаге 8 значение хранится в JSON вместе со свойствами
        if ((flags & (1 << 3)) == (1 << 3)) {
            // Clears the storage bit so the in-memory flags do not carry it: stored flags 10
            // become 2, which isSumOnly reads as sum-only.
            flags ^= (1 << 3);

            StorageValue storageValue;
            try {
                // A parse failure is logged and leaves both value and properties null instead of
                // failing the whole read.
                storageValue = JsonParser.parse(jsonValue, StorageValue.class);
            } catch (JsonParseException e) {
                ErrorLog.log("JsonParser", "json parse error", e);
                storageValue = null;
            }

            if (storageValue != null) {
                value = (StorageValue.getValue(storageValue) != null
                        ? StorageValue.getValue(storageValue)
                        : null);
                properties = StorageValue.getProperties(storageValue);
            }
        } else {
            value = jsonValue;
        }

        Event event = Event.obtain();
        event.setValues(
                key, value, properties,
                sumValue, maxValue, minValue, flags, timestamp, count,
                sessionId, metadata, id, intervalEnd
        );

        return event;
    }

    /**
     * Reads an aggregated row: column 1 key, 2 value, 3 sum, 4 max, 5 min, 6 timestamp, 7 count;
     * column 0 is not read. The value is taken as plain text with no flag decoding. The result has
     * flags 0, no properties, session, metadata or id, and intervalEnd false.
     */
    @NonNull
    public static Event fromCursorSummary(@NonNull Cursor cursor) {
        String key = cursor.getString(1);
        String value = cursor.getString(2);
        Long sumValue = cursor.isNull(3)
                ? null
                : cursor.getLong(3);
        Long maxValue = cursor.isNull(4)
                ? null
                : cursor.getLong(4);
        Long minValue = cursor.isNull(5)
                ? null
                : cursor.getLong(5);
        int count = cursor.getInt(7);
        long timestamp = cursor.getLong(6);

        Event event = Event.obtain();
        event.setValues(
                key, value, null,
                sumValue, maxValue, minValue, 0, timestamp, count,
                null, null, null, false
        );

        return event;
    }

    /**
     * Builds a fresh event with count 1 and no sum, max, min or row id. A null or empty property
     * map gives null rather than an empty set, so equals treats both cases alike.
     */
    public static Event create(@NonNull String key,
                        @Nullable Object value,
                        @Nullable Map<String, String> properties,
                        @NonNull String sessionId,
                        @Nullable String metadata,
                        int flags,
                        long timestamp
    ) {
        Event event = Event.obtain();
        // Any object is kept only as its toString text; null stays null.
        String eventValue = value == null ? null : value.toString();
        Set<Property> eventProperties = null;
        if (!(properties == null || properties.isEmpty())) {
            eventProperties = new HashSet<>(properties.size());
            Set<Map.Entry<String, String>> entrySet = properties.entrySet();

            for (Map.Entry<String, String> entry : entrySet) {
                eventProperties.add(new Property(entry.getKey(), entry.getValue()));
            }
        }

        event.setValues(
                key, eventValue, eventProperties,
                null, null, null,
                flags, timestamp, 1,
                sessionId, metadata, null, false
        );

        return event;
    }

    /**
     * Tests bit value 2: flags 3 gives true, flags 4 gives false.
     */
    public static boolean isSumOnly(int flags) {
        return (flags & 2) == 2;
    }

    /**
     * Overwrites every data field because obtain can return an object with another event's state.
     * recycled and recycledAt are left to obtain and recycle.
     */
    public final void setValues(@NonNull String key,
                           @Nullable String value,
                           @Nullable Set<Property> properties,
                           @Nullable Long sumValue,
                           @Nullable Long maxValue,
                           @Nullable Long minValue,
                           int flags,
                           long timestamp,
                           int count,
                           @Nullable String sessionId,
                           @Nullable String metadata,
                           @Nullable Long id,
                           @Nullable Boolean intervalEnd
    ) {
        this.key = key;
        this.value = value;
        this.properties = properties;
        this.sumValue = sumValue;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.flags = flags;
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.metadata = metadata;
        this.extra = null;

        this.count = count;
        this.intervalEnd = intervalEnd;

        // Keeping an emptied list instead of a null one means a reused object collects ids in join
        // even when no id is passed here, while a newly built one with a null id keeps tempIds
        // null.
        if (this.tempIds != null) {
            //Переиспользуем уже созданный объект
            this.tempIds.clear();
        }

        if (id != null) {
            if (this.tempIds == null) {
                this.tempIds = new LinkedList<>();
            }

            this.tempIds.add(id);
        }
    }

    /**
     * Merges an event equal to this one under equals, throwing IllegalArgumentException otherwise.
     * The other event is read but not changed.
     */
    public final void join(@NonNull Event event) {
        if (!this.equals(event)) {
            throw new IllegalArgumentException("Event filter key must be equal before joining");
        }

        this.count += event.count;

        // For sum-only events, equality ignores value, properties and metadata, so the newer
        // event's copies replace these; an equal timestamp also counts as newer.
        if (isSumOnly(this.flags)) {
            if (this.timestamp <= event.timestamp) {
                this.timestamp = event.timestamp;
                this.value = event.value;
                this.properties = event.properties;
                this.sessionId = event.sessionId;
                this.metadata = event.metadata;
            }
        } else {
            // Here value, properties and metadata are already equal, so only timestamp and session
            // move to the newer event.
            if (this.timestamp <= event.timestamp) {
                this.timestamp = event.timestamp;
                this.sessionId = event.sessionId;
            }

            // Requires the other event's sum, max and min to be non-null whenever this sum is,
            // since unboxing null throws NullPointerException. With sums 5 and 7, maxima 9 and 4
            // and minima 1 and 3, the result is 12, 9 and 1.
            if (this.sumValue != null) {
                this.sumValue += event.sumValue;
                this.maxValue = Math.max(this.maxValue, event.maxValue);
                this.minValue = Math.min(this.minValue, event.minValue);
            }
        }

        // Ids from the other event are dropped when this list is null.
        if (this.tempIds != null) {
            if (event.tempIds != null && !event.tempIds.isEmpty()) {
                this.tempIds.addAll(event.tempIds);
            }
        }
    }

    /**
     * Defines the merge identity used by join and by hashed collections. sessionId, timestamp,
     * count and the sum fields never take part.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Event.class != o.getClass()) return false;

        Event another = (Event) o;
        //Если у событий не совпадает способ объединения (sumOnly или нет, то они не могут быть равными)
        if (this.flags != another.flags || !this.key.equals(another.key)) return false;
        // Sum-only events with equal flags and key always match, whatever their value, properties
        // or metadata.
        if (isSumOnly(this.flags)) return true;

        return (this.value != null ? this.value.equals(another.value) : another.value == null) &&
                (this.properties != null
                        ? this.properties.equals(another.properties)
                        : another.properties == null)
                &&
                (this.metadata != null
                        ? this.metadata.equals(another.metadata)
                        : another.metadata == null);
    }

    @Override
    public final int hashCode() {
        int result = key.hashCode();
        result = 31 * result + flags;
        // Stops after key and flags for sum-only events, so equal events keep equal hashes.
        if (isSumOnly(flags)) return result;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public final String toString() {
        // The long form, with sum, max and min, is used only when all three are non-null.
        if (sumValue != null && maxValue != null && minValue != null) {
            return "Event{" +
                    "key='" + this.key + '\'' +
                    ", tempIds='" + this.tempIds + '\'' +
                    ", value='" + this.value + '\'' +
                    ", properties='" + this.properties + '\'' +
                    ", sumValue='" + this.sumValue + '\'' +
                    ", maxValue='" + this.maxValue + '\'' +
                    ", minValue='" + this.minValue + '\'' +
                    ", sessionId='" + this.sessionId + '\'' +
                    ", metadata='" + this.metadata + '\'' +
                    ", timestamp=" + this.timestamp +
                    ", intervalEnd=" + this.intervalEnd +
                    ", count=" + this.count +
                    '}';
        } else {
            return "Event{" +
                    "key='" + this.key + '\'' +
                    ", tempIds='" + this.tempIds + '\'' +
                    ", value='" + this.value + '\'' +
                    ", properties='" + this.properties + '\'' +
                    ", sessionId='" + this.sessionId + '\'' +
                    ", metadata='" + this.metadata + '\'' +
                    ", timestamp=" + this.timestamp +
                    ", intervalEnd=" + this.intervalEnd +
                    ", count=" + this.count +
                    '}';
        }
    }
}
