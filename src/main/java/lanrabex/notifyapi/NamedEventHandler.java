/*
 * Callback that receives an event name with an optional value and an optional time.
 */
package lanrabex.notifyapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface NamedEventHandler {
    void handleEventWithName(@NonNull String eventName,
                             @Nullable String eventValue,
                             @Nullable Long eventTime);
}
