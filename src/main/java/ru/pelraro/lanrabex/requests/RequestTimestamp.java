/*
 * Pairs an id with a nullable timestamp and prints as Timestamp(id,ts), for example
 * Timestamp(a,null) when ts is unset.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.notify.core.utils.Gsonable;

public class RequestTimestamp implements Gsonable {
    private String id;
    private Long ts;

    public RequestTimestamp() { }

    public RequestTimestamp(String id, Long ts) {
        this.id = id;
        this.ts = ts;
    }

    @NonNull
    @Override
    public final String toString() { return String.format(Locale.US, "Timestamp(%s,%s)", id, ts); }
}
