/*
 * Callback run on a worker thread that receives either a count with a list of events or the
 * exception that was raised.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;

public interface EventsListener {

    @WorkerThread
    void onCompleted(long count, @NonNull List<Event> eventList);

    @WorkerThread
    void onError(Exception e);
}
