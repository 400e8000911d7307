/*
 * Extends the stored message record with the session id it was built under and two lazily created
 * helpers: fire history for throttling, and event progress. The three-argument constructor moves
 * both helpers over from an older record, so a replacing message keeps the throttling history and
 * trigger progress.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public class NotifyInAppLogicData extends NotifyLogicData {

    @Nullable
    private String lastSessionId = null;

    private NotifyFireHandlerData notifyFireHandlerData;

    private NotifyEventsHandlerData notifyEventsHandlerData;

    private NotifyInAppLogicData() {
    }

    public NotifyInAppLogicData(@NonNull NotifyGcmMessage message) {
        super(message);
    }

    public NotifyInAppLogicData(@NonNull NotifyGcmMessage message, @Nullable NotifyInAppLogicData oldLogicData, @Nullable String sessionId) {
        this(message);
        // Stored as given, null included.
        lastSessionId = sessionId;
        if (oldLogicData != null) {
            // Shares the old helper objects themselves rather than copies.
            notifyFireHandlerData = oldLogicData.notifyFireHandlerData;
            notifyEventsHandlerData = oldLogicData.notifyEventsHandlerData;
        }
    }

    @Override
    public final String getKey() {
        return message.getTrackingId();
    }

    /**
     * limit only applies on creation; later calls return the existing data with its original
     * limit.
     */
    public final NotifyFireHandlerData getOrCreateFireHandlerData(int limit) {
        if (notifyFireHandlerData == null) {
            notifyFireHandlerData = new NotifyFireHandlerData(limit);
        }
        return notifyFireHandlerData;
    }

    /**
     * If building from the message throws, nothing is cached and the next call tries again.
     */
    public final NotifyEventsHandlerData getOrCreateEventsHandlerData() throws NotifyGcmMessage.IllegalContentException {
        if (notifyEventsHandlerData == null) {
            notifyEventsHandlerData = new NotifyEventsHandlerData(getMessage());
        }
        return notifyEventsHandlerData;
    }

    @Nullable
    public final String getLastSessionId() {
        return lastSessionId;
    }

    /**
     * Event progress is always cleared; fire history only when clearFireHistory is true, so
     * throttling can persist across restarts of the event sequence.
     */
    public final void resetHandlerData(boolean clearFireHistory) {
        notifyEventsHandlerData = null;
        if (clearFireHistory) {
            notifyFireHandlerData = null;
        }
    }
}
