/*
 * Holds a push message until its content has downloaded or a download timeout has passed, measured
 * from the message timestamp, then hands it to NOTIFIED. nextState first arms an exact alarm for
 * the time left, then starts the download batch. onMessage reacts to that batch's completion and
 * to timeout checks carrying this message's key. When the timeout wins, the push data is flagged
 * so that PushStateNotified.isContentReady accepts the missing content.
 */
package lanrabex.push.state;

import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.COMPLETED;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.NOTIFIED;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.WAITING_FOR_CONTENT;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.di.AlarmManager;
import lanrabex.logic2.InAppGateHelper;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.image.ContentDownloader;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.state.BaseLogicState;
import lanrabex.bar.Notifier;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.IllegalContentException;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.utils.AlarmReceiver;

public final class PushStateWaitingForContent extends BaseLogicState {

    public final InAppGateHelper gateHelper;
    public final NotifyPushLogicData pushData;
    public final ContentDownloader contentDownloader;

    public final Lazy<EventsStorage> eventTracker;
    public final Lazy<AlarmManager> alarmBuilderFactory;

    /**
     * Set in nextState from the batch it started. Only a completion event with the same id moves
     * the state on.
     */
    public String downloadBatchUuid;

    public PushStateWaitingForContent(final NotifyLogicData logicData,
                                      ContentDownloader contentDownloader,
                                      Lazy<EventBus> eventBus,
                                      Lazy<NotifyApiSettings> apiSettings,
                                      Lazy<EventsStorage> eventTracker,
                                      Lazy<Notifier> notificationManager,
                                      Lazy<AlarmManager> alarmBuilderFactory,
                                      Lazy<NetworkManager> networkManager) {
        super(WAITING_FOR_CONTENT, logicData, eventBus, apiSettings, networkManager);
        this.contentDownloader = contentDownloader;
        this.alarmBuilderFactory = alarmBuilderFactory;
        this.eventTracker = eventTracker;
        pushData = (NotifyPushLogicData) logicData;
        gateHelper = new InAppGateHelper(logicData, apiSettings, eventTracker, notificationManager, this);
    }

    @Override
    public final void onActivated() {
        AlarmReceiver.Builder builder = alarmBuilderFactory.get().createBuilder();
        builder.intent.setAction(EventType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name());
        builder.bindProperty("notification_id", logicData.getKey())
                .schedule();
    }

    @NonNull
    @Override
    public final NotifyLogicStateEnum nextState(@Nullable NotifyLogicStateEnum prevStateType) throws IllegalContentException {
        if (gateHelper.checkExpired()) {
            return COMPLETED;
        }

        // The timeout is settled before any download starts. If it has already passed,
        // handleTimeout flags it and returns NOTIFIED, and no batch is started.
        NotifyLogicStateEnum nextState = scheduleTimeout();
        if (nextState != WAITING_FOR_CONTENT) {
            return nextState;
        }
        // A null batch means all files are already downloaded, so there is nothing to wait for.
        String batch = contentDownloader.downloadBatch(collectUrls());
        if (batch == null) {
            DebugLog.debug("NotifyPushStateWaitingForContent", "All file already download for %s", logicData.getKey());
            return NOTIFIED;
        }
        downloadBatchUuid = batch;

        return nextState;
    }

    @Nullable
    @Override
    public final NotifyLogicStateEnum onMessage(@NonNull EventType eventType, @NonNull Message message) {
        switch (eventType) {
            case NOTIFY_DOWNLOAD_BATCH:
                String batchUuid = EventFactory.getArgument(message, 0);
                Boolean success = EventFactory.getArgument(message, 1);
                if (!TextUtils.equals(batchUuid, downloadBatchUuid)) {
                    return WAITING_FOR_CONTENT;
                }
                DebugLog.debug("NotifyPushStateWaitingForContent", "Download content for %s is %s", logicData.getKey(), success);

                // A failed download is not retried here. The message keeps waiting until the
                // timeout alarm releases it.
                if (success) {
                    return NOTIFIED;
                } else {
                    eventTracker.get().collectEvent("NotifyMessageErrorType", "ContentDownloadError(General)",
                            buildDebugProps(), logicData.getMessage().getMetadataJson(), getEventFlags());
                    return WAITING_FOR_CONTENT;
                }
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS:
                Bundle bundle = EventFactory.getArgument(message);
                String notificationKey = bundle.getString("notification_id");
                // Timeout checks carry the message key; a missing key or one for another message
                // keeps this state.
                if (notificationKey == null || !notificationKey.equals(logicData.getKey())) {
                    return WAITING_FOR_CONTENT;
                }

                return handleTimeout();
            default:
                return WAITING_FOR_CONTENT;
        }
    }

    public final NotifyLogicStateEnum scheduleTimeout() {
        // Time left = download timeout − time since the message timestamp + one second. Example: a
        // 30000 ms timeout with 10000 ms elapsed gives an alarm in 21000 ms. When it fires 31000
        // ms have passed, so handleTimeout finds the deadline gone instead of rescheduling.
        long timeRemainder = apiSettings.get().getContentDownloadTimeout() -
                (System.currentTimeMillis() - logicData.getTimestamp()) + DateUtils.SECOND_IN_MILLIS;
        DebugLog.debug("NotifyPushStateWaitingForContent", "Schedule alarm on %s with timeout %d ms",
                     logicData.getKey(), timeRemainder);

        // Negative only when more than a second past the deadline: with 32000 ms elapsed on a
        // 30000 ms timeout the remainder is -1000. The timeout is then handled now rather than
        // scheduled in the past.
        if (timeRemainder < 0) {
            return handleTimeout();
        }

        AlarmReceiver.Builder builder = alarmBuilderFactory.get().createBuilder();
        builder.intent.setAction(EventType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name());
        builder.bindProperty("notification_id", logicData.getKey())
                .setMillisFromNow(timeRemainder)
                .scheduleExact();

        return WAITING_FOR_CONTENT;
    }

    /**
     * Reached from the alarm check or from scheduleTimeout. An early call reschedules and keeps
     * waiting. Elapsed below the timeout means a remainder of at least one second, so that call
     * into scheduleTimeout never comes back here.
     */
    public final NotifyLogicStateEnum handleTimeout() {
        long timeDiff = System.currentTimeMillis() - logicData.getTimestamp();
        int timeout = apiSettings.get().getContentDownloadTimeout();
        DebugLog.debug("NotifyPushStateWaitingForContent", "Handle notification timeout expired on %s. Diff: %d. Timeout: %d",
                    logicData.getKey(), timeDiff, timeout);

        if (timeDiff < timeout) {
            scheduleTimeout();
            return WAITING_FOR_CONTENT;
        }

        eventTracker.get().collectEvent("NotifyMessageContentDownloadTimeoutExpired",
                logicData.getState(),
                buildDebugProps(),
                logicData.getMessage().getMetadataJson(),
                getEventFlags());

        // content download timed out
        pushData.markContentTimeoutExpired();
        // With the flag set, PushStateNotified.isContentReady returns true, so NOTIFIED shows the
        // message without waiting for all of its files.
        return NOTIFIED;
    }

}
