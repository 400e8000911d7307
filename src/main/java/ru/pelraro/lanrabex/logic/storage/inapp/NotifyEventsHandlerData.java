/*
 * Tracks which of a message's in-app trigger events have fired. The list starts in message order
 * with every event unfired. Each successful markEventFired swaps the match for a timestamped copy
 * and re-sorts, so unfired events stay in front in their original order and fired ones follow,
 * oldest first. The query methods read that layout from either end, and the cached first fire time
 * is dropped whenever an event is matched.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppLogicEventData;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyEventsHandlerData implements Gsonable {

    public static final class WrongSessionException extends Exception {
    }

    private final List<NotifyInAppLogicEventData> orderedEvents = new ArrayList<>();

    private Long firstEventFiredTime = null;

    private String sessionId;

    private String messageId;

    private NotifyEventsHandlerData() {
    }

    public NotifyEventsHandlerData(NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        for (NotifyGcmMessage.InApp.TriggerEvent triggerEvent : message.requireInApp().getTriggerEvents()) {
            orderedEvents.add(new NotifyInAppLogicEventData(triggerEvent));
        }
        messageId = message.getTrackingId();
    }

    @NonNull
    public final List<NotifyInAppLogicEventData> getOrderedEvents() {
        // Returns the internal list itself, so changes made by a caller alter this state.
        return orderedEvents;
    }

    /**
     * The first non-null sessionId binds this data. A later, different one throws before anything
     * changes, and a null one skips the check.
     */
    public final void markEventFired(@NonNull String eventName, @Nullable String value, @Nullable Long time, @Nullable String sessionId) throws WrongSessionException {
        if (sessionId != null) {
            if (this.sessionId == null) {
                this.sessionId = sessionId;
            } else if (!TextUtils.equals(this.sessionId, sessionId)) {
                throw new WrongSessionException();
            }
        }

        int index = -1;
        for (int currentIndex = 0; currentIndex < orderedEvents.size(); currentIndex++) {
            NotifyInAppLogicEventData eventData = orderedEvents.get(currentIndex);
            // An empty or null value matches any value of the named event, and the first match
            // wins. Because unfired events sit in front, an unfired match is taken before a fired
            // one, and firing an event again only refreshes its time.
            if (eventData.getName() != null && eventData.getName().equals(eventName)
                    && (TextUtils.isEmpty(value) || (eventData.getValue() != null && eventData.getValue().equals(value)))) {
                index = currentIndex;
                break;
            }
        }

        if (index >= 0) {
            NotifyInAppLogicEventData eventData = orderedEvents.remove(index);
            // A null time is replaced by the current clock time.
            orderedEvents.add(new NotifyInAppLogicEventData(eventData, time == null ? System.currentTimeMillis() : time));
            DebugLog.log("NotifyEventsHandlerData", "Find event %s for %s. All Event Fired: %s, Contains fired event: %s", eventName, messageId, isFirstEventFired(), isLastEventFired());
            // The sort is stable: starting from A, B, C, firing B at 100 and then A at 200 gives
            // C, B(100), A(200).
            Collections.sort(orderedEvents);
        } else {
            DebugLog.log("NotifyEventsHandlerData", "Not find event %s for %s", eventName, messageId);
        }

        if (index >= 0) {
            firstEventFiredTime = null;
        }
    }

    /**
     * Returns the earliest fire time, which is the first fired entry from the front, or 0 when
     * none has fired. The result is cached until the next matched event.
     */
    public final long getFirstEventFiredTime() {
        if (firstEventFiredTime == null) {
            firstEventFiredTime = 0L;
            for (NotifyInAppLogicEventData eventData : orderedEvents) {
                if (eventData.getFiredTime() != null) {
                    firstEventFiredTime = eventData.getFiredTime();
                    break;
                }
            }
        }

        return firstEventFiredTime;
    }

    /**
     * True when the front event has fired, which with this ordering means all have; an empty list
     * counts as all fired.
     */
    public final boolean isFirstEventFired() {
        if (orderedEvents.size() == 0) {
            return true;
        }
        NotifyInAppLogicEventData eventData = orderedEvents.get(0);
        return eventData.getFiredTime() != null;
    }

    @NonNull
    public final ArrayList<NotifyInAppLogicEventData> getFiredEvents() {
        final ArrayList<NotifyInAppLogicEventData> result = new ArrayList<>();
        for (int i = orderedEvents.size() - 1; i >= 0; i--) {
            final NotifyInAppLogicEventData eventData = orderedEvents.get(i);
            if (eventData.getFiredTime() == null) {
                break;
            }
            result.add(eventData);
        }
        return result;
    }

    public final boolean isLastEventFired() {
        if (orderedEvents.size() == 0) {
            return false;
        }
        NotifyInAppLogicEventData eventData = orderedEvents.get(orderedEvents.size() - 1);
        return eventData.getFiredTime() != null;
    }

    @Override
    @NonNull
    public final String toString() {
        return Arrays.toString(orderedEvents.toArray());
    }
}
