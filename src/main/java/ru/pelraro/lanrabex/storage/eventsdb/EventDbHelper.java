package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Schema of the collected events file. tmp_events holds events waiting for upload and perm_events
 * the uploaded events kept for stored-event queries. Rows are read by position (Event.fromCursor
 * and Event.fromCursorSummary), so the column order must not change. Every statement takes its
 * values as parameters, bound by EventStorage in the order given on each constant.
 */
public final class EventDbHelper extends SQLiteOpenHelper {

    /**
     * Statement types cached by EventStorage, one slot per constant by ordinal.
     */
    public enum EventStatement {
        INSERT_TEMP_EVENT_STATEMENT,
        DELETE_TEMP_EVENT_STATEMENT,
        DELETE_TEMP_EVENT_RANGE_STATEMENT,
        INSERT_PERM_EVENT_STATEMENT,
        UPDATE_PERM_EVENT_STATEMENT,
        UPDATE_PERM_EVENT_LONG_STATEMENT,
        SELECT_TEMP_EVENT_COUNT_STATEMENT,
        SELECT_PERM_EVENT_COUNT_STATEMENT,
        SELECT_MAX_ID_STATEMENT,
        MARK_INTERVAL_END_STATEMENT,
        DELETE_PERM_EVENT_STATEMENT,
        UPDATE_PERM_PROPERTY_STATEMENT,
        DELETE_PERM_PROPERTY_STATEMENT
    }

    /**
     * Columns 1 to 11 of "SELECT rowid, *" as Event.fromCursor reads them. The id column comes last
     * so it does not shift them; with AUTOINCREMENT a deleted id is never handed out again, which
     * the max id check of EventStorage.selectTempEvents relies on.
     */
    private static final String CREATE_TEMP_EVENTS = "CREATE TABLE tmp_events ("
            + "session_id TEXT, key TEXT NOT NULL, value TEXT, sum_value INTEGER, max_value INTEGER, "
            + "min_value INTEGER, timestamp INTEGER NOT NULL, count INTEGER NOT NULL, flags INTEGER NOT NULL, "
            + "metadata TEXT, interval_end INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT)";

    /**
     * Columns 0 to 7 as Event.fromCursorSummary reads them. The flags column, not read there, tells
     * sum-only (property) rows (bit 2) from event rows with the same key.
     */
    private static final String CREATE_PERM_EVENTS = "CREATE TABLE perm_events ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, value TEXT, sum_value INTEGER, "
            + "max_value INTEGER, min_value INTEGER, timestamp INTEGER NOT NULL, count INTEGER NOT NULL, "
            + "flags INTEGER NOT NULL DEFAULT 0)";

    /**
     * Binds 1 session id, 2 key, 3 value, 4 sum, 5 max, 6 min, 7 timestamp, 8 count, 9 flags,
     * 10 metadata.
     */
    public static final String insertTempEvent = "INSERT INTO tmp_events (session_id, key, value, sum_value, "
            + "max_value, min_value, timestamp, count, flags, metadata) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Binds 1 temp id.
     */
    public static final String deleteTempEvent = "DELETE FROM tmp_events WHERE rowid = ?";

    /**
     * Binds 1 lowest and 2 highest temp id, both included.
     */
    public static final String deleteTempEventRange = "DELETE FROM tmp_events WHERE rowid BETWEEN ? AND ?";

    /**
     * Binds 1 key, 2 value, 3 sum, 4 max, 5 min, 6 timestamp, 7 count, 8 flags.
     */
    public static final String insertPermEvent = "INSERT INTO perm_events (key, value, sum_value, max_value, "
            + "min_value, timestamp, count, flags) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Folds a repeated event without a number into the event row of the same key and value. Binds 1
     * count, 2 timestamp, 3 key, 4 value.
     */
    public static final String updatePermEvent = "UPDATE perm_events SET count = count + ?, "
            + "timestamp = MAX(timestamp, ?) WHERE key = ? AND value IS ? AND sum_value IS NULL AND (flags & 2) = 0";

    /**
     * Folds a repeated numeric event into the numeric event row of the same key. Binds 1 sum, 2 max,
     * 3 min, 4 count, 5 timestamp, 6 key.
     */
    public static final String updatePermEventLong = "UPDATE perm_events SET sum_value = sum_value + ?, "
            + "max_value = MAX(max_value, ?), min_value = MIN(min_value, ?), count = count + ?, "
            + "timestamp = MAX(timestamp, ?) WHERE key = ? AND sum_value IS NOT NULL AND (flags & 2) = 0";

    /**
     * Counts every waiting row, including rows marked as interval ends.
     */
    public static final String selectTempEventCount = "SELECT COUNT(*) FROM tmp_events";

    /**
     * Counts property rows and event rows alike, since both live in perm_events.
     */
    public static final String selectPermEventCount = "SELECT COUNT(*) FROM perm_events";

    /**
     * Gives NULL on an empty table. This is the highest id still present, not the AUTOINCREMENT
     * counter, so it drops when the newest rows are deleted while new inserts still get larger
     * ids.
     */
    public static final String selectMaxId = "SELECT MAX(rowid) FROM tmp_events";

    /**
     * Binds 1 temp id.
     */
    public static final String markIntervalEnd = "UPDATE tmp_events SET interval_end = 1 WHERE rowid = ?";

    /**
     * Deletes the oldest perm rows. Binds 1 number of rows to delete.
     */
    public static final String trimPermEvents = "DELETE FROM perm_events WHERE id IN "
            + "(SELECT id FROM perm_events ORDER BY timestamp ASC LIMIT ?)";

    /**
     * Binds 1 value, 2 timestamp, 3 key.
     */
    public static final String updatePermProperty = "UPDATE perm_events SET value = ?, timestamp = ? "
            + "WHERE key = ? AND (flags & 2) = 2";

    /**
     * Binds 1 key.
     */
    public static final String deletePermProperty = "DELETE FROM perm_events WHERE key = ? AND (flags & 2) = 2";

    /**
     * Leaves tmp_events untouched and does not reset the AUTOINCREMENT counter, so ids after the
     * wipe keep counting up from before it.
     */
    public static final String deleteAllPermEvents = "DELETE FROM perm_events";

    public EventDbHelper(@NonNull Context context) {
        // Raising this version runs onUpgrade, which discards every stored event instead of
        // migrating it. A file with a higher version fails to open, because onDowngrade is not
        // overridden and SQLiteOpenHelper's default throws.
        super(context, "collected_events.db", null, 1);
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase database) {
        database.execSQL(CREATE_TEMP_EVENTS);
        database.execSQL(CREATE_PERM_EVENTS);
    }

    /**
     * Drops both tables and creates them again, as EventStorage does with the whole file when it
     * is corrupt.
     */
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase database, int oldVersion, int newVersion) {
        // Waiting events that were never uploaded are lost here as well, not only the perm rows.
        database.execSQL("DROP TABLE IF EXISTS tmp_events");
        database.execSQL("DROP TABLE IF EXISTS perm_events");
        onCreate(database);
    }

    /**
     * Query for perm rows in the column order Event.fromCursorSummary reads, with an optional
     * where clause and order.
     */
    @NonNull
    public static String buildPermEventsQuery(@Nullable String whereSelection, @Nullable String orderBy) {
        // Both fragments go into the SQL text exactly as given. Values belong in placeholders
        // bound through the query's selection arguments.
        StringBuilder query = new StringBuilder("SELECT * FROM perm_events");
        // Only null leaves out a clause. An empty string would leave a bare WHERE or ORDER BY and
        // fail to parse.
        if (whereSelection != null) {
            query.append(" WHERE ").append(whereSelection);
        }
        if (orderBy != null) {
            query.append(" ORDER BY ").append(orderBy);
        }
        return query.toString();
    }
}
