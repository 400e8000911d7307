/*
 * Tracks the trigger events of an in-app message and decides when it may be shown. startListening
 * registers the message's trigger event names with the events storage. Each event received in the
 * foreground is recorded in eventsData, an update-data event is posted, and tryFire runs
 * checkFireConditions, which posts a fire event when every condition passes. If the combined
 * event, count-period and show timeouts still lie ahead, it schedules recheck on the dispatcher
 * instead. applyMessage must run before anything that reads eventsData, triggerMode or
 * maxTrackTime.
 */
package lanrabex.logic2;

import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.NamedEventHandler;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.state.BaseLogicState;
import lanrabex.support.ColorResolver;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppLogicEventData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyEventsHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

public final class InAppStateHelper implements NamedEventHandler {
    public final NotifyInAppLogicData inAppData;
    public final BaseLogicState state;
    public final DispatcherComponent dispatcher;
    public final Lazy<EventsStorage> eventsStorage;
    public final Lazy<EventBus> eventBus;
    public final Lazy<SessionProvider> sessionProvider;
    /**
     * Null means not registered; it is also the exact list handed to removeListener.
     */
    public ArrayList<String> listenedEvents = null;
    public NotifyEventsHandlerData eventsData;
    public NotifyGcmMessage.InApp.TriggerMode triggerMode;
    public final NotifyGcmMessage message;
    public final InAppFireHandler fireHandler;
    /**
     * In milliseconds; applyMessage sets it.
     */
    public long maxTrackTime;
    /**
     * The one delayed recheck; a newer one replaces it.
     */
    public final Runnable recheck = this::tryFire;

    public InAppStateHelper(@NonNull NotifyInAppLogicData inAppData,
                            @NonNull BaseLogicState state,
                            @NonNull NotifyGcmMessage message,
                            @NonNull Lazy<EventBus> eventBus,
                            @NonNull DispatcherComponent dispatcher,
                            @NonNull Lazy<EventsStorage> eventsStorage,
                            @NonNull Lazy<SessionProvider> sessionProvider,
                            @NonNull InAppFireHandler fireHandler) throws NotifyGcmMessage.IllegalContentException {
        this.inAppData = inAppData;
        this.message = message;
        this.eventBus = eventBus;
        this.state = state;
        this.dispatcher = dispatcher;
        this.eventsStorage = eventsStorage;
        this.sessionProvider = sessionProvider;
        this.fireHandler = fireHandler;
        // Runs last, because it reads inAppData and sets eventsData, triggerMode and
        // maxTrackTime.
        applyMessage(message);
    }

    public final void startListening() throws NotifyGcmMessage.IllegalContentException {
        // Drops any earlier registration first, so the storage never holds this handler twice.
        if (listenedEvents != null) {
            stopListening();
        }

        // With no ordered trigger events there is nothing to wait for: it checks at once and stays
        // unregistered.
        if (eventsData.getOrderedEvents().isEmpty()) {
            tryFire();
            return;
        }

        listenedEvents = new ArrayList<>();
        for (NotifyGcmMessage.InApp.TriggerEvent event : message.requireInApp().getTriggerEvents()) {
            listenedEvents.add(event.requireName());
        }

        eventsStorage.get().addListener(listenedEvents, this);
        DebugLog.verbose("NotifyInAppEventsHandler", "Start listening events %s", Arrays.toString(listenedEvents.toArray()));
    }

    public final void stopListening() {
        // Does nothing when not registered, so it may be called repeatedly, as resetEvents and
        // onLanded do.
        if (listenedEvents == null) {
            return;
        }
        eventsStorage.get().removeListener(listenedEvents, this);
        DebugLog.verbose("NotifyInAppEventsHandler", "Stop listening events %s", Arrays.toString(listenedEvents.toArray()));
        listenedEvents = null;
    }

    /**
     * True when the message may land now; same check as checkFireConditions().
     */
    public final boolean isReady() {
        return checkFireConditions();
    }

    /**
     * Ends this round of trigger tracking once the message has landed.
     */
    public final void onLanded() {
        stopListening();
    }

    public final boolean checkFireConditions() {
        long now = System.currentTimeMillis();
        long lastEventTime = 0L;
        // lastEventTime is the latest fired time plus that event's timeout, null parts counting as
        // 0. Example: events fired at 1000 with timeout 500 and at 1200 with none give 1500.
        for (NotifyInAppLogicEventData event : eventsData.getFiredEvents()) {
            long eventTime = event.getFiredTime() == null ? 0 : event.getFiredTime();
            eventTime += event.getTimeout() == null ? 0 : event.getTimeout();
            if (eventTime > lastEventTime) {
                lastEventTime = eventTime;
            }
        }

        Long nextAllowedTime = fireHandler.fireHandlerData.getNextAllowedTime(fireHandler.showCountPeriod, fireHandler.timeProvider.currentTimeMillis());
        // Later of the last in-app show of any message plus the global timeout, and this message's
        // last show plus its minimum show timeout.
        long timeoutGlobal = Math.max(fireHandler.apiSettings.get().getLastShowInApp() + fireHandler.apiSettings.get().getInAppGlobalShowTimeout(),
                fireHandler.fireHandlerData.getLastTimestamp() + fireHandler.minShowTimeout);
        // A null next allowed time adds no limit. Showing waits for the latest of the three bounds.
        long nextTimeout = Math.max(lastEventTime, Math.max(nextAllowedTime == null ? 0L : nextAllowedTime, timeoutGlobal));

        // Example: now 10000 and nextTimeout 13000 give delay 3000, so recheck runs tryFire again
        // in 3000 ms and this call returns false.
        long delay = nextTimeout - now;
        if (delay > 0) {
            DebugLog.verbose("NotifyInAppEventsHandler", "Delay recheck inapp %s with timeout %s", message.getTrackingId(), delay);
            // Removing before posting moves the pending recheck instead of stacking a second one.
            dispatcher.getDispatcher().removeCallbacks(recheck);
            dispatcher.getDispatcher().postDelayed(recheck, delay);
            return false;
        }

        // Reached only once every timeout has passed. Outside the window it returns false without
        // scheduling a recheck, so only a later event or call checks again.
        if (!isTimeInInterval(new Date(now))) {
            DebugLog.debug("NotifyInAppEventsHandler", "Failed to show inapp %s because time not in show interval", message.getTrackingId());
            return false;
        }

        if (eventsData.getOrderedEvents().isEmpty()) {
            DebugLog.debug("NotifyInAppEventsHandler", "Fire inapp %s because trigger events is empty", message.getTrackingId());
            return true;
        }

        // Tracking time counts from the first fired event. A reset in resetEvents gives fresh
        // data.
        if ((now - eventsData.getFirstEventFiredTime()) > maxTrackTime) {
            DebugLog.debug("NotifyInAppEventsHandler", "Failed to show inapp %s because maxTrackTime exceeded", message.getTrackingId());
            return false;
        }

        // ANY mode tests isLastEventFired and ALL mode isFirstEventFired; any other mode never
        // fires here.
        if (triggerMode == NotifyGcmMessage.InApp.TriggerMode.ANY && eventsData.isLastEventFired()) {
            DebugLog.debug("NotifyInAppEventsHandler", "Fire inapp %s in mode %s because at least one event fired", message.getTrackingId(), triggerMode);
            return true;
        } else if (triggerMode == NotifyGcmMessage.InApp.TriggerMode.ALL && eventsData.isFirstEventFired()) {
            DebugLog.debug("NotifyInAppEventsHandler", "Fire inapp %s in mode %s because all event fired", message.getTrackingId(), triggerMode);
            return true;
        }
        return false;
    }

    /**
     * Returns true when no show interval is set or it cannot be read.
     */
    private boolean isTimeInInterval(final Date now) {
        // Both bounds are inclusive: with 09:00 to 18:00, a check at exactly 18:00 passes. A
        // window whose start is later than its end never matches.
        long nowForCheck = ColorResolver.getTimeOfDay(now);
        try {
            Long from = parseStringForTime(message.requireInApp().getShowTimeStart());
            Long to = parseStringForTime(message.requireInApp().getShowTimeEnd());
            if (from == null || to == null) {
                return true;
            }
            return nowForCheck >= from && nowForCheck <= to;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            DebugLog.debug("NotifyInAppEventsHandler", "Failed getting show start/end time", e);
            return true;
        }
    }

    /**
     * Parses "HH:mm" in the default locale and reduces it to a time of day. A null, empty or
     * unparsable string gives null, which isTimeInInterval treats as no window.
     */
    private Long parseStringForTime(String time) {
        Date date = null;
        if (time == null) {
            return null;
        }
        if (TextUtils.isEmpty(time)) {
            return null;
        }

        DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            DebugLog.error("Utils", "Error parse time %s", time, e);
        }

        if (date == null) {
            return null;
        }
        return ColorResolver.getTimeOfDay(date);
    }

    /**
     * Order matters: stop listening, clear the handler data, fetch eventsData again so it refers
     * to what the reset left, announce the change, then register again.
     */
    public final void resetEvents() {
        DebugLog.debug("NotifyInAppEventsHandler", "Reset event for %s inapp", message.getTrackingId());
        try {
            stopListening();
            inAppData.resetHandlerData(false);
            eventsData = inAppData.getOrCreateEventsHandlerData();
            // When the state has no event bus, no update is posted.
            if (state.eventBus != null) {
                state.eventBus.get().post(EventFactory.create(EventType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, state.logicData.getKey()));
            }
            startListening();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            ErrorLog.report("NotifyInAppEventsHandler", e, "Wrong message %s", e);
        }
    }

    @Override
    public final void handleEventWithName(@NonNull String eventName, @Nullable String eventType, @Nullable Long timestamp) {
        // Events arriving while the session is in the background are dropped.
        if (!(sessionProvider.get().getSession().foreground)) {
            return;
        }
        String sessionId = null;
        try {
            // With single-session tracking, the current session id goes with the event.
            // markEventFired rejects a mismatch with WrongSessionException, and the catch below
            // then resets the data and replays the same event against the fresh data.
            if (message.requireInApp().isTrackSingleSession()) {
                sessionId = sessionProvider.get().getSession().getSessionId();
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            ErrorLog.report("NotifyInAppEventsHandler", "Failed get inapp in NotifyInAppEventsHandler", e);
        }
        try {
            eventsData.markEventFired(eventName, eventType, timestamp, sessionId);
        } catch (NotifyEventsHandlerData.WrongSessionException e) {
            DebugLog.verbose("NotifyInAppEventsHandler", "Drop inapp %s event stats, because session changed", message.getTrackingId());
            resetEvents();
            handleEventWithName(eventName, eventType, timestamp);
            return;
        }
        if (state.eventBus != null) {
            state.eventBus.get().post(EventFactory.create(EventType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, state.logicData.getKey()));
        }
        // Each recorded event triggers a check, so the message may fire on the event that
        // completes its trigger.
        tryFire();
    }

    public final void applyMessage(NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        // Trigger mode and tracking time come from the argument, while the events data comes from
        // the stored inAppData.
        eventsData = inAppData.getOrCreateEventsHandlerData();
        triggerMode = message.requireInApp().getTriggerMode();
        Long maxTrackTime = message.requireInApp().getMaxTrackTime();
        // A missing or non-positive value falls back to one hour: 0 gives 3,600,000 ms.
        this.maxTrackTime = maxTrackTime != null && maxTrackTime > 0 ? maxTrackTime : DateUtils.HOUR_IN_MILLIS;
    }

    public final void tryFire() {
        if (checkFireConditions()) {
            DebugLog.verbose("NotifyInAppEventsHandler", "Report complete inapp events %s. Trigger mode: %s", message.getTrackingId(), triggerMode);
            // Posting fire keeps the listener registered; onLanded is what stops listening.
            eventBus.get().post(EventFactory.create(EventType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE, message.getTrackingId()));
        }
    }
}
