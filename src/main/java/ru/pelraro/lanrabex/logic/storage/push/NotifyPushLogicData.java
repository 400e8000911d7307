package ru.pelraro.lanrabex.logic.storage.push;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * Logic data of a push notification. Besides the message and its state it keeps whether the
 * content download timed out, whether the notification was shown and whether its TTL expiry was
 * reported, so these survive a restart.
 */
public class NotifyPushLogicData extends NotifyLogicData {

    /**
     * Each flag starts false and this class only ever sets it to true, so once set it stays set
     * for the life of the message.
     */
    private boolean contentTimeoutExpired;

    private boolean shown;

    private boolean expiredReported;

    /**
     * Private no-arg constructor, reachable only by reflection-based creation such as Gson
     * deserialization.
     */
    private NotifyPushLogicData() {

    }

    /**
     * Creates the data of a newly received push; its state starts as INITIAL.
     */
    public NotifyPushLogicData(@NonNull NotifyGcmMessage message) {
        super(message);
    }

    /**
     * The tracking id of the message, which is also the notification id of its bar entry.
     */
    @Override
    public final String getKey() {
        // Two pushes with the same tracking id therefore share one key and one notification id.
        return message.getTrackingId();
    }

    /**
     * True once the content download timeout has expired for this message.
     */
    public final boolean isContentTimeoutExpired() {
        return contentTimeoutExpired;
    }

    /**
     * Records that the content download timeout has expired.
     */
    public final void markContentTimeoutExpired() {
        contentTimeoutExpired = true;
    }

    /**
     * True once the notification has been shown, so later shows are silent.
     */
    public final boolean isShown() {
        return shown;
    }

    /**
     * Records that the notification has been shown.
     */
    public final void markShown() {
        shown = true;
    }

    /**
     * True once NotifyMessageExpiredTtl has been collected for this message.
     */
    public final boolean isExpiredReported() {
        return expiredReported;
    }

    /**
     * Records that the TTL expiry has been reported.
     */
    public final void markExpiredReported() {
        expiredReported = true;
    }
}
