/*
 * Receives platform push messages and token refreshes. Messages tagged with the expected source go
 * to NotifyFacade.handlePush, and a new token queues a one-time refresh-token check through
 * IntentProcessWorker.
 */
package lanrabex.notifyapi;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

import lanrabex.events.EventType;
import lanrabex.support.AlarmType;
import ru.pelraro.lanrabex.api.PlatformMessageHandler;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.core.utils.IntentProcessWorker;

public final class LanrabexMessageHandler implements PlatformMessageHandler {

    @Override
    public void onMessageReceived(@NonNull Context context, @NonNull Map<String, String> payload) {
        // Only payloads whose "source" is exactly "lanrabex", case-sensitive, are handed on; a
        // missing key or any other value is logged and dropped.
        if (payload.containsKey("source")
                && "lanrabex".equals(payload.get("source"))) {
            NotifyFacade.handlePush(context, payload);
        } else {
            // The warning text names the expected source, not the value actually received.
            Log.w("PlatformMessageHandler",
                    String.format("Ignore message. It is not %s source", "lanrabex"));
        }
    }

    @Override
    public void onNewToken(@NonNull Context context, @NonNull String token) {
        // When NotifyFacade does not report itself installed, the new token is not passed on and
        // nothing is logged.
        if (NotifyFacade.isInstalled(context)) {
            // The action string is the GCM_REFRESH_TOKEN enum name, and the sole extra,
            // gcm_token_check_type, carries the name of AlarmType.ONCE.
            IntentProcessWorker.enqueueAction(context, EventType.GCM_REFRESH_TOKEN.name(),
                    Collections.singletonMap("gcm_token_check_type", AlarmType.ONCE.name()));
        }
    }
}
