package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import lanrabex.data.RequestData;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Data of a request with a fixed URL or method name; the message id is set only for content
 * downloads.
 */
public final class ConstantRequestData implements RequestData, Gsonable {
    private final String url;
    private final String messageId;

    public ConstantRequestData(@NonNull String url, @Nullable String messageId) {
        this.url = url;
        this.messageId = messageId;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @Override
    public String getId() {
        // A null message id is formatted as "null", so every request to one URL without a message
        // id shares an id, e.g. constant_u_null.
        return String.format(Locale.US, "constant_%s_%s", url, messageId);
    }
}
