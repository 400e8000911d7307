package ru.pelraro.notify.core.requests.response;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Базовый класс для ответа от задачи
 */
public abstract class ResponseBase<T extends RequestBase> implements Gsonable {

    /**
     * Исходный запрос
     */
    public transient T request;

    /**
     * Reports whether this response holds usable data; each subclass sets its own rule.
     */
    public abstract boolean isSuccessful();

    /**
     * Same as {@link #isSuccessful()}.
     */
    public final boolean isValid() {
        return isSuccessful();
    }
}
