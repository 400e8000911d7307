/*
 * Settings store named NOTIFY_SETTINGS whose commit() is debounced: each call cancels a pending
 * write and reposts it 1000 ms later on the dispatcher, so a burst of commits yields one write,
 * while commitSync() writes at once.
 */
package lanrabex.core;

import android.content.Context;

import androidx.annotation.NonNull;

import lanrabex.di.DispatcherComponent;

public abstract class DelayedSettings extends SettingsStore {
    public final DispatcherComponent dispatcher;
    public final int delayMillis;

    public DelayedSettings(@NonNull DispatcherComponent dispatcher, @NonNull Context context) {
        super(context, "NOTIFY_SETTINGS");
        this.dispatcher = dispatcher;
        this.delayMillis = 1000;
    }

    /**
     * Calls super.commit, because this.commit would only repost the runnable instead of writing.
     */
    public final Runnable deferredCommit = () -> super.commit();

    @Override
    public final synchronized void commit() {
        dispatcher.getDispatcher().removeCallbacks(deferredCommit);
        dispatcher.getDispatcher().postDelayed(deferredCommit, delayMillis);
    }

    @Override
    public final void commitSync() {
        super.commit();
    }
}
