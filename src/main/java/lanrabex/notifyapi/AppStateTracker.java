/*
 * Splits app time into foreground and background AppSession objects by reacting to the messages
 * subscribed in initialize. Start and stop messages maintain a set of started activities. A start
 * during a background session opens a foreground session and reports an app open. The last stop
 * schedules a CHECK_STATE message ten seconds later, which moves to a background session only if
 * nothing has started since. Every switch goes through switchSession, which keeps one pending
 * expiry check for the current session, and finished sessions of at least ten seconds are posted
 * as STATE_CHANGED.
 */
package lanrabex.notifyapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import dagger.Lazy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.support.DebugLog;
import lanrabex.support.SessionIdGenerator;

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public final class AppStateTracker implements SessionProvider, MessageHandler {
    /**
     * Set in the static block: 1,800,000 ms for foreground sessions and 3,600,000 ms for
     * background ones. They are used both to schedule the expiry check and to test for expiry.
     */
    public static final long BACKGROUND_TIMEOUT_MILLIS;
    public static final long FOREGROUND_TIMEOUT_MILLIS;
    /**
     * 10,000 ms. It is both the grace delay before going background and the minimum
     * previous-session length for STATE_CHANGED to be posted.
     */
    public static final long SHORT_SESSION_MILLIS = TimeUnit.SECONDS.toMillis(10);
    public AppSession currentSession;
    public final EventBus eventBus;
    public final Lazy<EventsStorage> eventCollector;
    public final Lazy<SessionIdGenerator> idGenerator;
    /**
     * Holds activities that have started and not yet stopped. An empty set is what permits the
     * background transition.
     */
    public final HashSet startedActivities = new HashSet();
    public final DispatcherComponent messageDispatcher;

    @Inject
    public AppStateTracker(@NonNull DispatcherComponent messageDispatcher, @NonNull EventBus eventBus, @NonNull Lazy<SessionIdGenerator> idGenerator, @NonNull Lazy<EventsStorage> eventCollector) {
        this.messageDispatcher = messageDispatcher;
        this.eventBus = eventBus;
        this.idGenerator = idGenerator;
        this.eventCollector = eventCollector;
        // Starting in a background session makes the first activity start produce an app open.
        // This initial session bypasses switchSession, so no expiry check is scheduled for it.
        this.currentSession = new AppSession(idGenerator, false);
    }

    @Override // lanrabex.events.MessageHandler
    public final boolean handleMessage(@NonNull Message message) {
        EventType eventType = EventFactory.getEventType(message, "AppStateTracker");
        switch (eventType) {
            case APP_STATE_TRACKER_ACTIVITY_STARTED:
                Activity activity = EventFactory.getPayload(message);
                this.startedActivities.add(activity);
                boolean wasBackground = !this.currentSession.foreground;
                // Cancels a background transition queued by a recent last stop, so a quick
                // stop-then-start keeps the current foreground session.
                this.messageDispatcher.getDispatcher().removeMessages(EventType.APP_STATE_TRACKER_CHECK_STATE.ordinal());
                if (wasBackground) {
                    AppSession previousSession = this.currentSession;
                    switchSession(new AppSession(this.idGenerator, true));
                    if (!previousSession.foreground) {
                        Intent intent = activity.getIntent();
                        // The deeplink is the intent data as a string, or null when the intent,
                        // its data or its string form is missing or empty.
                        Uri data = intent == null ? null : intent.getData();
                        String deeplink;
                        if (data == null || data.equals(Uri.EMPTY) || TextUtils.isEmpty(data.toString())) {
                            deeplink = null;
                        } else {
                            deeplink = data.toString();
                        }
                        if (deeplink != null) {
                            DebugLog.logFormat("AppStateTracker", "App open with deeplink %s", new Object[]{deeplink});
                        }
                        AppSession openedSession = this.currentSession;
                        this.eventBus.post(EventFactory.createMessage(EventType.APP_STATE_TRACKER_APP_OPENED, openedSession));
                        // Reading the new session's id here is what first generates it.
                        this.eventCollector.get().collectEvent("AppOpen", deeplink, null, openedSession.getSessionId(), 1);
                    }
                    // Session changes shorter than SHORT_SESSION_MILLIS are not reported
                    if (previousSession.getDurationMillis() < SHORT_SESSION_MILLIS) {
                        Object[] args = {previousSession, this.currentSession};
                        DebugLog.logFormat("AppStateTracker", "Skip short session change (previous: %s, current: %s)", args);
                    } else {
                        Object[] args = {previousSession, this.currentSession};
                        DebugLog.logFormat("AppStateTracker", "Went foreground (previous: %s, current: %s)", args);
                        this.eventBus.post(EventFactory.createMessage(EventType.APP_STATE_TRACKER_STATE_CHANGED, previousSession));
                    }
                } else {
                    Object[] args = {this.currentSession};
                    DebugLog.logFormat("AppStateTracker", "Still in foreground: %s", args);
                }
                return true;
            case API_RESET:
                // Replaces the session's id and start time while keeping its foreground state. No
                // STATE_CHANGED is posted for the discarded session.
                switchSession(new AppSession(this.idGenerator, this.currentSession.foreground));
                return true;
            case APP_STATE_TRACKER_ACTIVITY_STOPPED:
                Activity stoppedActivity = EventFactory.getPayload(message);
                this.startedActivities.remove(stoppedActivity);
                // Only the last stop schedules the check, and any pending one is replaced, so the
                // ten seconds count from the latest moment the set became empty.
                if (this.startedActivities.isEmpty()) {
                    EventType checkState = EventType.APP_STATE_TRACKER_CHECK_STATE;
                    this.messageDispatcher.getDispatcher().removeMessages(checkState.ordinal());
                    this.messageDispatcher.getDispatcher().sendMessageDelayed(EventFactory.createMessage(checkState, null), SHORT_SESSION_MILLIS);
                }
                return true;
            case APP_STATE_TRACKER_CHECK_SESSION_DURATION:
                checkSessionExpiry(EventFactory.getPayload(message));
                return true;
            case APP_STATE_TRACKER_CHECK_STATE:
                // For example, with a stop at t=0 and no start by t=10 s, this begins a background
                // session.
                if (this.currentSession.foreground && this.startedActivities.isEmpty()) {
                    AppSession previousSession = this.currentSession;
                    switchSession(new AppSession(this.idGenerator, false));
                    if (previousSession.getDurationMillis() < SHORT_SESSION_MILLIS) {
                        Object[] args = {previousSession, this.currentSession};
                        DebugLog.logFormat("AppStateTracker", "Skip short session change (previous: %s, current: %s)", args);
                    } else {
                        Object[] args = {previousSession, this.currentSession};
                        DebugLog.logFormat("AppStateTracker", "Went background (previous: %s, current: %s)", args);
                        this.eventBus.post(EventFactory.createMessage(EventType.APP_STATE_TRACKER_STATE_CHANGED, previousSession));
                    }
                } else {
                    Object[] args = {this.currentSession};
                    DebugLog.logFormat("AppStateTracker", "Still in background: %s", args);
                }
                return true;
            default:
                return false;
        }
    }

    @Override // lanrabex.di.Initializable
    public final void initialize() {
        // Subscribes this handler to exactly the five types its switch handles.
        this.eventBus.register(Arrays.asList(EventType.APP_STATE_TRACKER_ACTIVITY_STARTED, EventType.APP_STATE_TRACKER_ACTIVITY_STOPPED, EventType.APP_STATE_TRACKER_CHECK_STATE, EventType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, EventType.API_RESET), this);
    }

    @Override // lanrabex.notifyapi.SessionProvider
    public final AppSession getSession() {
        return this.currentSession;
    }

    /**
     * The payload is the session that was current when switchSession scheduled this check. A
     * mismatch means a newer session replaced it, so the check is ignored. Example: a foreground
     * session checked at 1,800,001 ms exceeds 1,800,000, so it is replaced by a new foreground
     * session and the expired one is posted.
     */
    public final void checkSessionExpiry(@NonNull AppSession appSession) {
        if (this.currentSession == appSession) {
            long durationMillis = this.currentSession.getDurationMillis();
            boolean foreground = this.currentSession.foreground;
            if (durationMillis > (foreground ? FOREGROUND_TIMEOUT_MILLIS : BACKGROUND_TIMEOUT_MILLIS)) {
                switchSession(new AppSession(this.idGenerator, foreground));
                DebugLog.logFormat("AppStateTracker", "Complete expired session (previous: %s, current: %s)", new Object[]{appSession, this.currentSession});
                this.eventBus.post(EventFactory.createMessage(EventType.APP_STATE_TRACKER_STATE_CHANGED, appSession));
            }
        }
    }

    public final void switchSession(@NonNull AppSession appSession) {
        this.currentSession = appSession;
        // Reschedules the expiry check for the new session
        EventType eventType = EventType.APP_STATE_TRACKER_CHECK_SESSION_DURATION;
        // Drops the previous session's pending check, matched by the event ordinal, so at most one
        // is queued.
        this.messageDispatcher.getDispatcher().removeMessages(eventType.ordinal());
        this.messageDispatcher.getDispatcher().sendMessageDelayed(EventFactory.createMessage(eventType, appSession), appSession.foreground ? FOREGROUND_TIMEOUT_MILLIS : BACKGROUND_TIMEOUT_MILLIS);
    }

    static {
        FOREGROUND_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(30L);
        BACKGROUND_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(60L);
    }
}
