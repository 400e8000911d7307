package ru.pelraro.notify.core.utils.json;

import androidx.annotation.NonNull;

/**
 * Failure of the JSON layer: the text is not JSON, or its values do not fit the target types.
 * Unchecked, so constructors that parse saved data need no throws clause.
 */
public class JsonParseException extends RuntimeException {

    public JsonParseException(@NonNull String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure and keeps it as the cause.
     */
    public JsonParseException(@NonNull Throwable cause) {
        super(cause);
    }
}
