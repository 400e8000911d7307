package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;

/**
 * A request refused or not built on this side, before or instead of any server exchange.
 */
public class ClientException extends Exception {

    /**
     * Kind of the refusal.
     */
    public enum Type {
        DEFAULT
    }

    @NonNull
    public final Type type;

    public ClientException(@NonNull String message, @NonNull Type type) {
        super(message);
        this.type = type;
    }

    public ClientException(@NonNull Throwable cause) {
        super(cause);
        // Wrapped causes always get DEFAULT, the only type there is.
        this.type = Type.DEFAULT;
    }
}
