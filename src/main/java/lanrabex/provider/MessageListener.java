package lanrabex.provider;

import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Listener for incoming messages; the message passed in may be null and must be checked.
 */
public interface MessageListener {

    /**
     * Вызывается при появлении новых сообщений
     * @param message сообщение
     */
    void onReceive(@Nullable NotifyGcmMessage message);
}
