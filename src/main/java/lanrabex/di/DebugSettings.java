/*
 * Debounces writes of the settings stored under "NOTIFY_DEBUG_SETTINGS": commit schedules the real
 * write one second later on the handler, and commitSync writes immediately.
 */
package lanrabex.di;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import lanrabex.core.SettingsStore;

public final class DebugSettings extends SettingsStore {
    public final Runnable commitRunnable = new Runnable() {
        public void run() {
            DebugSettings.super.commit();
        }
    };

    public final Handler handler;

    public DebugSettings(@NonNull final Handler handler, @NonNull final Context context) {
        super(context, "NOTIFY_DEBUG_SETTINGS");
        this.handler = handler;
    }

    @Override
    public final synchronized void commit() {
        // Dropping the pending write first means a burst of commits yields one write, one second
        // after the last call.
        handler.removeCallbacks(commitRunnable);
        handler.postDelayed(commitRunnable, 1000L);
    }

    @Override
    public final void commitSync() {
        super.commit();
    }
}
