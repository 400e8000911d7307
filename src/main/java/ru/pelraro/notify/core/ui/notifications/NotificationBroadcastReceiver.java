/*
 * Receives broadcasts, logs each intent and hands those that carry an action to
 * InstallReferrerFlags.handleIntent together with the context.
 */
package ru.pelraro.notify.core.ui.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lanrabex.support.DebugLog;
import lanrabex.support.InstallReferrerFlags;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NotifyReceiver";

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        DebugLog.log(TAG, "onReceive intent=" + intent);
        // A null intent, or one without an action, stops after logging.
        if (intent != null && intent.getAction() != null) {
            InstallReferrerFlags.handleIntent(context, intent);
        }
    }
}
