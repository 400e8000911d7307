/*
 * Adapts an events-store callback to NotificationApi.StoredEventListener. Each stored Event
 * becomes a Bundle of strings under the listener's key constants, and the whole list arrives in
 * one onReceived call. Errors arrive as onReceived(null), so the listener tells failure from an
 * empty store by null versus an empty list.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public final class StoredEventAdapter implements EventsListener {

    public final NotificationApi.StoredEventListener listener;

    public StoredEventAdapter(final NotificationApi.StoredEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(final Exception e) {
        this.listener.onReceived(null);
    }

    @Override
    public void onCompleted(final long eventsCount, @NonNull final List<Event> events) {
        // eventsCount only sets the initial capacity; the loop follows the events list, so the
        // reported count never changes the contents.
        final List<Bundle> data = new ArrayList<>((int) eventsCount);
        for (Event event : events) {
            Bundle bundle = new Bundle();
            bundle.putString(NotificationApi.StoredEventListener.KEY, event.key);
            bundle.putString(NotificationApi.StoredEventListener.VALUE, event.value);
            // Numbers are stored as decimal strings, for example count 3 becomes "3", so readers
            // must parse them back.
            bundle.putString(NotificationApi.StoredEventListener.COUNT, Integer.toString(event.count));
            // min, max and sum keys are left out when null, so readers should check containsKey
            // rather than expect all seven keys.
            if (event.minValue != null) {
                bundle.putString(NotificationApi.StoredEventListener.MIN, Long.toString(event.minValue));
            }
            if (event.maxValue != null) {
                bundle.putString(NotificationApi.StoredEventListener.MAX, Long.toString(event.maxValue));
            }
            if (event.sumValue != null) {
                bundle.putString(NotificationApi.StoredEventListener.SUM, Long.toString(event.sumValue));
            }
            bundle.putString(NotificationApi.StoredEventListener.TIMESTAMP, Long.toString(event.timestamp));
            data.add(bundle);
        }
        listener.onReceived(data);
    }
}
