/*
 * Decides whether a push message has expired by its server TTL, reports the expiry once as an
 * event and cancels the notification unless the message asks to show it even when expired. The
 * constructor casts the given logic data to push logic data, so any other kind fails there with a
 * ClassCastException. checkExpired reads the message from that push data on each call.
 */
package lanrabex.logic2;

import dagger.Lazy;

import lanrabex.bar.Notifier;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.state.BaseLogicState;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

public final class InAppGateHelper {

    public final Lazy<NotifyApiSettings> apiSettings;
    public final Lazy<EventsStorage> eventsStorage;
    public final Lazy<Notifier> notifier;
    public final NotifyPushLogicData pushLogicData;
    public final BaseLogicState state;

    public InAppGateHelper(NotifyLogicData pushLogicData,
                           Lazy<NotifyApiSettings> apiSettings,
                           Lazy<EventsStorage> eventsStorage,
                           Lazy<Notifier> notifier,
                           BaseLogicState state) {
        this.apiSettings = apiSettings;
        this.eventsStorage = eventsStorage;
        this.notifier = notifier;
        this.pushLogicData = (NotifyPushLogicData) pushLogicData;
        this.state = state;
    }

    /**
     * Expired message should be cancelled.
     */
    public final boolean checkExpired() {
        final NotifyGcmMessage message = pushLogicData.getMessage();
        // A message with no TTL is never treated as expired; otherwise validateServerTTL decides
        // from the issue time and TTL.
        boolean isExpired = message.getTtl() != null
                && !apiSettings.get().validateServerTTL(message.getIssueTime(), message.getTtl());
        if (isExpired) {
            DebugLog.debug("NotifyPushStateBase", "Notification has been expired by ttl when show notification");

            // The expired-reported flag keeps the event to one report per message, even when
            // checkExpired runs many times.
            if (!pushLogicData.isExpiredReported()) {
                eventsStorage.get().collectEvent(
                        "NotifyMessageExpiredTtl",
                        pushLogicData.getState(),
                        state.buildDebugProps(),
                        pushLogicData.getMessage().getMetadataJson(),
                        state.getEventFlags()
                );
                pushLogicData.markExpiredReported();
            }

            boolean cancel;
            try {
                cancel = !pushLogicData.getMessage().requireNotification().isShowExpired();
            } catch (NotifyGcmMessage.IllegalContentException e) {
                // Content without notification data can't be shown as expired, so the message is
                // cancelled.
                cancel = true;
                DebugLog.debug("NotifyPushStateBase", e, "Notification %s not contains notification information", pushLogicData.getKey());
            }

            // Returns true only when the notification was cancelled. An expired message marked
            // show_expired returns false.
            if (cancel) {
                notifier.get().cancel(pushLogicData.getKey());
                return true;
            }
        }
        return false;
    }
}
