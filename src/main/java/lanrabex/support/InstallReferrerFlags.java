package lanrabex.support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.notify.core.utils.IntentProcessWorker;

/**
 * Switch for the notification trampoline and the hand-off of broadcast and activity intents to
 * the background worker.
 */
public final class InstallReferrerFlags {

    /**
     * When true, notification taps and non-dismiss buttons start NotifyStartActivity instead of
     * broadcasting to NotificationBroadcastReceiver. From API 31 an app may not start activities
     * from a receiver reached by a notification tap, so it is on from there.
     */
    public static boolean enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

    private InstallReferrerFlags() {
    }

    /**
     * Queues the intent's action with its extras for IntentProcessWorker, which posts the event
     * named by the action with the extras as a Bundle.
     */
    public static void handleIntent(@NonNull Context context, @NonNull Intent intent) {
        final Map<String, Object> params = new HashMap<>();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Only the extras are copied, key by key, into a plain map. The intent's data,
                // categories and flags do not reach the worker. An intent without extras still
                // queues its action, with an empty map.
                params.put(key, extras.get(key));
            }
        }
        IntentProcessWorker.enqueueAction(context, intent.getAction(), params);
    }
}
