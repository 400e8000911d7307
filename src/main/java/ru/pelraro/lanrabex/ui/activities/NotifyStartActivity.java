package ru.pelraro.lanrabex.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import lanrabex.support.InstallReferrerFlags;

/**
 * Invisible trampoline started by notification taps and buttons when
 * {@link InstallReferrerFlags#enabled} is set: it hands its intent on as
 * NotificationBroadcastReceiver does and finishes, so the landing it leads to may start
 * activities.
 */
public class NotifyStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstallReferrerFlags.handleIntent(this, getIntent());
        // Finishing at once keeps this activity out of the back stack; handleIntent above has
        // already passed the intent on.
        finish();
    }
}
