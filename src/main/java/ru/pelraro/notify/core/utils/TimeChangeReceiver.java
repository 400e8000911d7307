/*
 * Turns system time-zone, time and date change broadcasts into EventType events and queues them
 * through IntentProcessWorker, but only when NotifyFacade reports it is installed; other actions
 * are logged and dropped.
 */
package ru.pelraro.notify.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

import lanrabex.events.EventType;

import ru.pelraro.notify.core.api.NotifyFacade;

public class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }

        if (!NotifyFacade.isInstalled(context)) {
            return;
        }

        intent.getAction();

        EventType type;
        Map<String, Object> params = null;
        // A time-zone change passes its new zone from the time-zone extra; time and date changes
        // send no parameters, which enqueueAction treats as an empty map.
        switch (intent.getAction()) {
            case Intent.ACTION_TIMEZONE_CHANGED:
                type = EventType.API_TIME_ZONE_CHANGED;
                params = Collections.<String, Object>singletonMap("time-zone", intent.getStringExtra("time-zone"));
                break;
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_DATE_CHANGED:
                type = EventType.API_DATE_TIME_CHANGED;
                break;
            default:
                Log.w("TimeChangeReceiver", "Ignore unknown action: " + intent.getAction());
                return;
        }

        // Queuing the work keeps NotifyFacade's blocking postAndWait out of onReceive.
        IntentProcessWorker.enqueueAction(context, type.name(), params);
    }
}
