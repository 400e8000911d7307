/*
 * Forwards activity lifecycle callbacks into the notification event system. Once registerCallbacks
 * has attached this object to the Application, each activity start and stop is wrapped by
 * EventFactory into a message carrying the Activity and posted through NotifyFacade. The other
 * callbacks are empty, so only the started and stopped event types go out, and those are the types
 * AppStateTracker handles.
 */
package lanrabex.notifyapi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Module;

import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import ru.pelraro.notify.core.api.NotifyFacade;

@Module
public final class ActivityTrackingModule implements Application.ActivityLifecycleCallbacks {
    public final Context appContext;

    public ActivityTrackingModule(@NonNull Context context) {
        this.appContext = context;
    }

    /**
     * Nothing is forwarded until this runs. The cast assumes the application context is an
     * Application. Each call adds another registration, so calling it twice would post every start
     * and stop twice.
     */
    public final void registerCallbacks() {
        ((Application) this.appContext.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(@NonNull Activity activity) {
        NotifyFacade.initialize(this.appContext).post(EventFactory.createMessage(EventType.APP_STATE_TRACKER_ACTIVITY_STARTED, activity));
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(@NonNull Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(@NonNull Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(@NonNull Activity activity) {
        NotifyFacade.initialize(this.appContext).post(EventFactory.createMessage(EventType.APP_STATE_TRACKER_ACTIVITY_STOPPED, activity));
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(@NonNull Activity activity) {
    }
}
