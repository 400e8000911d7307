/*
 * Listens for system memory-trim callbacks once initialize registers it with the context. Severe
 * levels become an APP_ON_LOW_MEMORY event on the bus carrying the level, plus an OnLowMemory
 * record in the events storage. Every level is logged.
 */
package lanrabex.notifyapi;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import dagger.Lazy;

import javax.inject.Inject;

import lanrabex.di.Initializable;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.support.DebugLog;

public final class LowMemoryListener implements ComponentCallbacks2, Initializable {
    public final Context appContext;
    public final EventBus eventBus;
    public final Lazy<EventsStorage> eventCollector;

    @Inject
    public LowMemoryListener(@NonNull EventBus eventBus, @NonNull Context context, @NonNull Lazy<EventsStorage> eventCollector) {
        this.appContext = context;
        this.eventBus = eventBus;
        this.eventCollector = eventCollector;
    }

    @Override // lanrabex.di.Initializable
    public final void initialize() {
        this.appContext.registerComponentCallbacks(this);
    }

    @Override // android.content.ComponentCallbacks
    public final void onConfigurationChanged(Configuration configuration) {
    }

    @Override // android.content.ComponentCallbacks
    public final void onLowMemory() {
    }

    @Override // android.content.ComponentCallbacks2
    public final void onTrimMemory(int level) {
        // Levels such as TRIM_MEMORY_BACKGROUND or TRIM_MEMORY_MODERATE are only logged.
        if (level >= TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            DebugLog.log("ComponentCallbacksListener", "On low memory");
            this.eventBus.post(EventFactory.createMessage(EventType.APP_ON_LOW_MEMORY, Integer.valueOf(level)));
            // The storage is first obtained here, on the first severe level.
            this.eventCollector.get().collectEvent("OnLowMemory", level, null, null, 1);
        }
        DebugLog.logFormat("ComponentCallbacksListener", "On trim memory: %s", new Object[]{Integer.valueOf(level)});
    }
}
