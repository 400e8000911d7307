/*
 * Waiting state for in-app messages. It lands only when three conditions hold together: a
 * foreground session, trigger readiness reported by the helper, and downloaded content. nextState
 * starts listening and a content download batch. onMessage updates download, trigger, removal and
 * update status from bus events, then re-runs the readiness check after every message. Before
 * landing, session ids decide whether the loaded data is stale, in which case a refetch is posted
 * instead. The fields carry status between calls, so nextState must run before pendingBatchId and
 * contentDownloaded mean anything.
 */
package lanrabex.inapp.state;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;

import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.image.ContentDownloader;
import lanrabex.logic2.InAppFireHandler;
import lanrabex.logic2.InAppStateHelper;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.state.BaseLogicState;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public final class InAppWaitingState extends BaseLogicState {

    public final ContentDownloader contentDownloader;
    public final InAppStateHelper inAppHelper;
    public final Lazy<SessionProvider> sessionProvider;
    public final InAppFireHandler fireHandler;
    public final NotifyInAppLogicData inAppData;

    @Nullable
    public String pendingBatchId = null;
    /**
     * Becomes true only when nothing needed downloading or when the matching batch reports
     * success.
     */
    public boolean contentDownloaded;
    @Nullable
    public String savedSessionId = null;

    public InAppWaitingState(@NonNull NotifyLogicData data,
                             @NonNull Lazy<EventBus> eventBus,
                             @NonNull DispatcherComponent component,
                             @NonNull Lazy<EventsStorage> eventCollector,
                             @NonNull Lazy<SessionProvider> sessionProvider,
                             @NonNull ContentDownloader contentDownloader,
                             @NonNull Lazy<NotifyApiSettings> apiSettings,
                             @NonNull Lazy<NetworkManager> networkManager) throws NotifyGcmMessage.IllegalContentException {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, data, eventBus, apiSettings, networkManager);

        this.sessionProvider = sessionProvider;
        this.contentDownloader = contentDownloader;
        // The data must be in-app logic data, or this cast throws ClassCastException.
        inAppData = (NotifyInAppLogicData) data;

        fireHandler = new InAppFireHandler(inAppData, data.getMessage(), apiSettings);
        // The helper receives this state and the same fire handler, so both work on the shared
        // inAppData.
        inAppHelper = new InAppStateHelper(
                inAppData,
                this,
                data.getMessage(),
                eventBus,
                component,
                eventCollector,
                sessionProvider,
                fireHandler);
    }

    @NonNull
    @Override
    public final NotifyLogicStateEnum nextState(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        DebugLog.d("NotifyInAppStateWaiting", "Init for message %s", logicData.getKey());
        inAppHelper.startListening();
        // Only the returned id is kept; results for the batch arrive later as
        // NOTIFY_DOWNLOAD_BATCH events.
        String batchId = contentDownloader.downloadBatch(collectUrls());
        if (batchId == null) {
            //if nothing to be download we assume that content is downloaded, so we can continue waiting event
            contentDownloaded = true;
            DebugLog.d("NotifyInAppStateWaiting", "All file already download for %s", logicData.getKey());
        } else {
            pendingBatchId = batchId;
            contentDownloaded = false;
        }

        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Nullable
    @Override
    public final NotifyLogicStateEnum onMessage(@NonNull EventType eventType, @NonNull Message msg) throws NotifyGcmMessage.IllegalContentException {
        switch (eventType) {
            case NOTIFY_DOWNLOAD_BATCH:
                String batchId = EventFactory.getArgument(msg, 0);
                Boolean successful = EventFactory.getArgument(msg, 1);
                // Results for other batches are ignored. TextUtils.equals treats two nulls as
                // equal, so a null batch id matches when no batch is pending.
                if (!TextUtils.equals(batchId, pendingBatchId)) {
                    break;
                }
                // A failed batch sets the flag to false and nothing here retries it, so the
                // message keeps waiting.
                contentDownloaded = successful;
                DebugLog.d("NotifyInAppStateWaiting", "Download content for %s is %s", logicData.getKey(), successful);
                break;
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE:
                String trackingId = EventFactory.getArgument(msg);
                // Fire events for other messages are skipped by comparing tracking ids.
                if (!logicData.getMessage().getTrackingId().equals(trackingId)) {
                    break;
                }

                DebugLog.d("NotifyInAppStateWaiting", "All event for message %s handled! Events: %s",
                        trackingId, Arrays.toString(logicData.getMessage().requireInApp().getTriggerEvents().toArray()));

                if (eventBus != null) {
                    eventBus.get().post(EventFactory.createEvent(EventType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, logicData.getKey()));
                }

                break;
            case NOTIFY_INAPP_REMOVE: {
                String key = EventFactory.getArgument(msg);
                if (!TextUtils.equals(logicData.getKey(), key)) {
                    break;
                }
                // Removal clears the handler data and the helper's collected events for this key,
                // then still falls through to the readiness check below.
                inAppData.resetHandlerData(true);
                inAppHelper.resetEvents();
                break;
            }
            case NOTIFY_INAPP_UPDATED: {
                String key = EventFactory.getArgument(msg);
                if (!TextUtils.equals(logicData.getKey(), key)) {
                    break;
                }
                // Records which session the updated data belongs to, for the session comparison
                // below.
                savedSessionId = sessionProvider.get().getSession().getSessionId();
            }
        }

        DebugLog.d("NotifyInAppStateWaiting", "Check complete inapp %s. AllDownload: %s", logicData.getKey(), contentDownloaded);
        // Runs after every event, including ones ignored above, so any later message can land the
        // in-app once all three conditions hold.
        boolean completeInApp = sessionProvider.get().getSession().foreground && inAppHelper.isReady() && contentDownloaded;
        if (completeInApp) {
            String lastSessionId = inAppData.getLastSessionId();

            boolean needUpdate;
            boolean disabled = false;
            try {
                disabled = inAppData.getMessage().requireInApp().isNoCheckBeforeShowing();
            } catch (NotifyGcmMessage.IllegalContentException e) {
                // A content error here is only printed, which leaves the pre-show check enabled.
                e.printStackTrace();
            }
            if (disabled) {
                DebugLog.e("NotifyInAppStateWaiting", "Check before showing disabled!");
                needUpdate = false;
            } else if (lastSessionId == null) {
                DebugLog.e("NotifyInAppStateWaiting", "SessionId is null");
                needUpdate = true;
            } else {
                String currentSessionId = sessionProvider.get().getSession().getSessionId();
                DebugLog.e("NotifyInAppStateWaiting", String.format("Current sessionId=%s, saved sessionId=%s, update sessionId=%s", currentSessionId, lastSessionId, savedSessionId));
                boolean isActualSessionId;
                // Example: with last=A and current=B, savedSessionId=B counts as current and
                // nothing is fetched; with savedSessionId=null, A differs from B and a refetch is
                // posted.
                if (savedSessionId != null && savedSessionId.equals(currentSessionId)) {
                    isActualSessionId = true;
                } else {
                    isActualSessionId = lastSessionId.equals(currentSessionId);
                }
                needUpdate = !isActualSessionId;
            }

            if (needUpdate) {
                DebugLog.e("NotifyInAppStateWaiting", "Inapp loaded  not current session. Need reload inapp");
                // The refetch event carries a null argument, and the message stays waiting until
                // the check passes on a later event.
                eventBus.get().post(EventFactory.createEvent(EventType.NOTIFY_INAPP_FETCH_DATA, (Object) null));
                completeInApp = false;
            }
        }

        if (completeInApp) {
            DebugLog.d("NotifyInAppStateWaiting", "Landed!");
            inAppHelper.onLanded();
            fireHandler.handle();
            // Events are reset only after onLanded and the fire handler have run, so both still
            // see the events that triggered this landing.
            inAppHelper.resetEvents();
            return NotifyLogicStateEnum.LANDED;
        } else {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        }
    }

}
