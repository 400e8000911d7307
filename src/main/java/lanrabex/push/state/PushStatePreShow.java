/*
 * Posts the push notification while its content is still downloading, then moves on to NOTIFIED
 * once the download batch it started reports success. It reuses PushStateNotified's show and
 * user-action handling, but reports content as always ready, so the notification goes out before
 * the files arrive. It also rewrites the parent's default NOTIFIED to PRE_SHOW, so the state keeps
 * waiting for the batch event. A failed batch is only logged, and the state keeps waiting.
 */
package lanrabex.push.state;

import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.COMPLETED;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.NOTIFIED;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.PRE_SHOW;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.actions.StateActionHandler;
import lanrabex.bar.Notifier;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.image.ContentDownloader;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.request.MessageExtras;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.IllegalContentException;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public final class PushStatePreShow extends PushStateNotified {

    /**
     * The batch this state waits for. Download events for any other batch are ignored.
     */
    public String downloadBatchUuid;

    public PushStatePreShow(final NotifyLogicData logicData,
                            Lazy<EventBus> eventBus,
                            Lazy<NotifyApiSettings> apiSettings,
                            Lazy<EventsStorage> eventTracker,
                            Lazy<Notifier> notificationManager,
                            SessionProvider sessionHolder,
                            Context context,
                            ContentDownloader contentDownloader,
                            StateActionHandler actionHandler,
                            MessageExtras messageExtras,
                            Lazy<NetworkManager> networkManager) {
        super(PRE_SHOW,
                logicData,
                eventBus,
                apiSettings,
                eventTracker,
                notificationManager,
                sessionHolder,
                context,
                contentDownloader,
                actionHandler,
                messageExtras,
                networkManager);
    }

    @NonNull
    @Override
    public final NotifyLogicStateEnum nextState(@Nullable NotifyLogicStateEnum prevStateType) throws IllegalContentException {
        if (gateHelper.checkExpired()) {
            return COMPLETED;
        }

        // A null batch means every file is already present. The state then moves straight to
        // NOTIFIED, whose nextState from PRE_SHOW shows the notification.
        String batch = contentDownloader.downloadBatch(collectUrls());
        if (batch == null) {
            DebugLog.debug("NotifyPushStatePreShow", "All file already download for %s", logicData.getKey());
            return NOTIFIED;
        }
        // Stored before posting, so the completion event for exactly this batch can be matched in
        // onMessage.
        downloadBatchUuid = batch;

        // if state activated from state waiting for content, can just show notification
        NotifyLogicStateEnum nextState = null;
        // With no previous state the notify_keep_toast-gated restore path runs, which may
        // complete. Otherwise the notification is shown at once; the isContentReady override lets
        // showNotification pass its content check now.
        if (prevStateType == null) {
            nextState = restoreToast(false);
        } else {
            nextState = showToast();
        }

        // A null result means the notification was posted, so the state stays in PRE_SHOW to wait
        // for the batch.
        return nextState != null ? nextState : PRE_SHOW;
    }

    @Nullable
    @Override
    public final NotifyLogicStateEnum onMessage(@NonNull EventType eventType, @NonNull Message message) throws IllegalContentException {
        if (eventType == EventType.NOTIFY_DOWNLOAD_BATCH) {
            String batchUuid = EventFactory.getArgument(message, 0);
            Boolean success = EventFactory.getArgument(message, 1);
            // Completion events for other batches keep this state.
            if (!TextUtils.equals(batchUuid, downloadBatchUuid)) {
                return PRE_SHOW;
            }

            DebugLog.debug("NotifyPushStatePreShow", "Download content for %s is %s", logicData.getKey(), success);

            // On success NOTIFIED's nextState shows the notification again. It is marked shown by
            // then, so it is posted with the silent flag set. On failure only an error event is
            // logged.
            if (success) {
                return NOTIFIED;
            } else {
                eventTracker.get().collectEvent("NotifyMessageErrorType", "ContentDownloadError(General)",
                        buildDebugProps(), logicData.getMessage().getMetadataJson(), getEventFlags());
                return PRE_SHOW;
            }
        }

        // User actions go to the parent. Its default NOTIFIED for unhandled events becomes
        // PRE_SHOW, so the batch wait continues; COMPLETED and landing results pass through.
        NotifyLogicStateEnum superState = super.onMessage(eventType, message);
        return superState == NOTIFIED ? PRE_SHOW : superState;
    }

    @Override
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public final boolean isContentReady() throws IllegalContentException {
        // no need to check in this state, since it is check in nextState method
        return true;
    }

}
