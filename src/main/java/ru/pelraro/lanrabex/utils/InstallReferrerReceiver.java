/*
 * Handles the install-referrer broadcast. It reads the "referrer" string extra, logs it, and
 * enqueues an INSTALL_REFERRER_RECEIVED action for IntentProcessWorker, with the value stored
 * under the "install_referrer" key.
 */
package ru.pelraro.lanrabex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import lanrabex.events.EventType;
import lanrabex.support.DebugLog;
import lanrabex.support.InstallReferrerFlags;

import ru.pelraro.notify.core.utils.IntentProcessWorker;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        String referrer = intent.getStringExtra("referrer");
        DebugLog.logFormat("InstallReferrerReceiver", "install referrer received: %s", referrer);
        boolean enabled = InstallReferrerFlags.enabled;
        // A missing extra yields null, which Collections.singletonMap accepts, so the action is
        // still enqueued with a null value.
        IntentProcessWorker.enqueueAction(context, EventType.INSTALL_REFERRER_RECEIVED.name(), Collections.singletonMap("install_referrer", referrer));
    }
}
