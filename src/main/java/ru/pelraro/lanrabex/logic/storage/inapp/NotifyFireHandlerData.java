/*
 * Keeps recent fire timestamps, at most limit of them, with 0 meaning no bound. It uses them to
 * work out when throttling next allows a fire.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import androidx.annotation.Nullable;

import java.util.LinkedList;

import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyFireHandlerData implements Gsonable {

    private final LinkedList<Long> timestamps = new LinkedList<>();

    private int limit;

    private NotifyFireHandlerData() {
    }

    public NotifyFireHandlerData(int limit) {
        this.limit = limit;
    }

    public final void addTimestamp(long timestamp) {
        if (limit == 0) {
            timestamps.addLast(timestamp);
        } else if (timestamps.size() == limit) {
            timestamps.removeFirst();
            timestamps.addLast(timestamp);
        } else {
            timestamps.addLast(timestamp);
        }
    }

    public final long getLastTimestamp() {
        if (timestamps.size() == 0) {
            return 0;
        } else {
            Long time = timestamps.getLast();
            return time == null ? 0 : time;
        }
    }

    // Drops timestamps older than the throttling window; once the limit is reached,
    // returns the time from which the next fire is allowed.
    @Nullable
    public final Long getNextAllowedTime(long throttling, long currentTime) {
        // No restriction applies while fewer than limit fires are recorded, or when limit is 0.
        if (timestamps.isEmpty() || timestamps.size() < limit || limit == 0) {
            return null;
        }

        while (!timestamps.isEmpty()) {
            long deltaInMilliseconds = currentTime - timestamps.peekFirst();
            // An entry later than currentTime, as after a clock change, clears all history.
            if (deltaInMilliseconds < 0) {
                timestamps.clear();
                return null;
            }
            if (deltaInMilliseconds > throttling) {
                timestamps.removeFirst();
            } else {
                break;
            }
        }

        // Example: limit 2, throttling 1000, entries 500 and 900, current 1200. Entry 500 is only
        // 700 old, so the result is 1500. At 1600, entry 500 is dropped and the result is null.
        return timestamps.size() == limit ? (timestamps.peekFirst() + throttling) : null;
    }
}
