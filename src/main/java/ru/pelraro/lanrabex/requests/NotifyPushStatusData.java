/*
 * Records a push status report: the metadata string kept as id, a status and a time, with an id
 * built from all three.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Locale;

import lanrabex.data.RequestData;

import ru.pelraro.notify.core.utils.Gsonable;

class NotifyPushStatusData implements Gsonable, RequestData {
    final String id;
    final String status;
    final long timestamp;

    public NotifyPushStatusData(@NonNull String metadata, @NonNull String status, long time) {
        this.id = metadata;
        this.status = status;
        this.timestamp = time;
    }

    private NotifyPushStatusData() {
        this.id = null;
        this.timestamp = 0;
        this.status = null;
    }

    /**
     * The timestamp prints with %d, so id p1, status shown and time 5 give push_status_p1_shown_5.
     */
    @Override
    public final String getId() { return String.format(Locale.US, "push_status_%s_%s_%d", id, status, timestamp); }
}
