package lanrabex.provider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Chooses the banner to show from the banners that have landed; supplied by the app together with
 * its MessageListener.
 */
public interface MessageFilter {

    /**
     * @param messages the landed banner messages, possibly empty
     * @return the message to hand to the listener, or null when none should be shown
     */
    @Nullable
    NotifyGcmMessage doFilter(@NonNull List<NotifyGcmMessage> messages);
}
