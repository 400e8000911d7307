package ru.pelraro.notify.core.utils;

/**
 * Marks a class whose fields are written to and read from JSON by lanrabex.annotation.JsonParser.
 */
public interface Gsonable {
}
