package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.data.RequestData2;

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
    private final RequestData2 data;

    public ActionDescriptor(@Nullable Type type, @NonNull RequestData2 data) {
        this.type = type;
        this.data = data;
    }

    @NonNull
    public RequestData2 getData() {
        return data;
    }
}
