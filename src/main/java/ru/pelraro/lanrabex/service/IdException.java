package ru.pelraro.lanrabex.service;

import androidx.annotation.NonNull;

/**
 * Failure of a push platform to handle its push token.
 */
public class IdException extends Exception {

    /**
     * @param message description of the failure
     */
    public IdException(@NonNull final String message) {
        // Carries only the message; no underlying cause is attached.
        super(message);
    }
}
