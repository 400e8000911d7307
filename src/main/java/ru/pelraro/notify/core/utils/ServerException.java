package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;

/**
 * The server answered with an HTTP status outside 2xx; the body is not read.
 */
public class ServerException extends Exception {

    /**
     * HTTP status code of the answer.
     */
    public final int responseCode;

    public ServerException(int responseCode, @NonNull String message) {
        super(message);
        // The raw status, e.g. 503, so callers can tell client errors from server errors.
        this.responseCode = responseCode;
    }
}
