/*
 * Pairs a request kind with its serialized data. The kind may be null, so readers must handle a
 * descriptor without one. The data is never null and is read only through getData().
 */
package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.data.SerializedRequestData;

/**
 * A request kept as its kind and its serialized data.
 */
public final class ActionDescriptor {

    /**
     * Kind of the kept request.
     */
    public enum Type {
        INSTANCE,
        EVENTS,
        CONTENT,
        CALLBACK,
        NOTIFY_PUSH_STATUS,
        NOTIFY_INAPP_UPDATE,
        NOTIFY_BANNER_UPDATE,
        NOTIFY_USER_PROPERTY
    }

    @Nullable
    public final Type type;

    @NonNull
    private final SerializedRequestData data;

    public ActionDescriptor(@Nullable Type type, @NonNull SerializedRequestData data) {
        this.type = type;
        this.data = data;
    }

    @NonNull
    public SerializedRequestData getData() {
        return data;
    }
}
