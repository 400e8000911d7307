/*
 * Wires the push, in-app and banner managers to their event buses and rebuilds each one's
 * per-message logic objects from persisted storage. initialize registers each manager as the
 * handler for its list of event types, loads its storage, deletes entries whose state is COMPLETED
 * and builds a logic for each remaining entry. Push setup runs unconditionally; in-app and banner
 * setup run only when their feature flag is enabled. A stored key that already has a live logic
 * aborts initialization with IllegalStateException.
 */
package lanrabex.banner;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.LinkedList;

import javax.inject.Inject;

import lanrabex.events.EventType;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

public final class NotifyManagerImpl implements BannerComponent {

    @NonNull
    public final PushManager pushManager;

    @NonNull
    public final InAppManager inAppManager;

    @NonNull
    public final BannerManager bannerManager;

    /**
     * Only stores the three managers; nothing is registered on a bus or loaded from storage until
     * initialize is called.
     */
    @Inject
    public NotifyManagerImpl(@NonNull PushManager pushManager, @NonNull InAppManager inAppManager, @NonNull BannerManager bannerManager) {
        this.pushManager = pushManager;
        this.inAppManager = inAppManager;
        this.bannerManager = bannerManager;
    }

    /**
     * Only the in-app and banner managers have getters here; the push manager is reached through
     * its public field.
     */
    @NonNull
    @Override
    public InAppManager getInAppManager() {
        return inAppManager;
    }

    @NonNull
    @Override
    public BannerManager getBannerManager() {
        return bannerManager;
    }

    @Override
    public void initialize() {
        // Subscribes pushManager to the events its handleMessage switch acts on. API_RESET,
        // SERVER_ACTION_REMOVED, SERVER_ACTION_FAILURE, NOTIFY_CONTENT_STATE_CHANGED,
        // NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS and NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER appear
        // only in this list, not in the in-app or banner lists.
        pushManager.bus.register(Arrays.asList(EventType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, EventType.NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                EventType.NOTIFY_MANAGER_URL_CLICK_ACTION, EventType.NOTIFY_MANAGER_LANDING_CLOSED, EventType.NOTIFY_MANAGER_DISMISS_ACTION,
                EventType.NOTIFY_MANAGER_OPEN_ACTION, EventType.NOTIFY_MANAGER_BUTTON_ACTION, EventType.NOTIFY_MANAGER_IMAGE_ACTION,
                EventType.NOTIFY_MANAGER_REQUEST_DATA, EventType.NOTIFY_CONTENT_STATE_CHANGED, EventType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS,
                EventType.SERVER_ACTION_RESULT, EventType.SERVER_ACTION_REMOVED, EventType.SERVER_ACTION_FAILURE,
                EventType.NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER, EventType.API_RESET, EventType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                EventType.NOTIFY_DOWNLOAD_BATCH, EventType.NOTIFY_STATE_SWITCH, EventType.NOTIFY_STATE_DELAYED_MESSAGE), pushManager);

        DebugLog.d("NotifyPushManager", "initialize underlying logic array");

        // Restore push logics from storage, dropping the completed ones
        pushManager.storage.load();
        // With an empty store the loop is skipped and no push logic is created.
        if (!pushManager.storage.entries.isEmpty()) {
            pushManager.storage.load();
            // Iterates a snapshot copy of the values, because storage.remove and a failing
            // createLogic (which calls removeLogic) change the storage while the loop runs.
            for (NotifyPushLogicData logicData : new LinkedList<NotifyPushLogicData>(pushManager.storage.entries.values())) {
                // Storage keys come from a map, so a clash can only be with a logic that already
                // exists. Calling initialize a second time on the same managers therefore throws
                // at the first key restored by the earlier call.
                if (!pushManager.logics.containsKey(logicData.getKey())) {
                    // Example: stored entries A (COMPLETED) and B (any other state) leave storage
                    // holding only B and, if its creation succeeds, logics holding one logic for
                    // B.
                    if (logicData.getState() == NotifyLogicStateEnum.COMPLETED) {
                        DebugLog.d("NotifyPushManager", "skip completed notification with id: %s", logicData.getKey());
                        pushManager.storage.remove(logicData.getKey());
                    } else {
                        pushManager.createLogic(logicData);
                    }
                } else {
                    throw new IllegalStateException("All notification keys must be unique");
                }
            }
        }

        // When notify_use_inapp is off there is no bus registration and no restore, so stored
        // in-app entries are left as they are.
        if (!inAppManager.apiSettings.get().isFeatureEnabled("notify_use_inapp")) {
            DebugLog.d("NotifyInAppManager", "Disable inapp. Stop initialization");
        } else {
            // Besides the shared landing and action events, the in-app manager also listens for
            // fetch, remove, update, user-id change, signature and app-opened events.
            inAppManager.eventBus.register(Arrays.asList(EventType.NOTIFY_INAPP_FETCH_DATA, EventType.SERVER_ACTION_RESULT,
                    EventType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, EventType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE,
                    EventType.NOTIFY_DOWNLOAD_BATCH, EventType.NOTIFY_INAPP_REMOVE, EventType.NOTIFY_INAPP_UPDATED,
                    EventType.NOTIFY_API_CHANGE_USER_ID, EventType.NOTIFY_INCORRECT_SIGNATURE,
                    EventType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, EventType.APP_STATE_TRACKER_APP_OPENED,
                    EventType.NOTIFY_MANAGER_BUTTON_ACTION, EventType.NOTIFY_MANAGER_IMAGE_ACTION,
                    EventType.NOTIFY_MANAGER_URL_CLICK_ACTION, EventType.NOTIFY_MANAGER_DISMISS_ACTION,
                    EventType.NOTIFY_MANAGER_OPEN_ACTION, EventType.NOTIFY_MANAGER_LANDING_CLOSED,
                    EventType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, EventType.NOTIFY_MANAGER_REQUEST_DATA,
                    EventType.NOTIFY_STATE_SWITCH, EventType.NOTIFY_STATE_DELAYED_MESSAGE), inAppManager);

            inAppManager.storage.load();
            if (!inAppManager.storage.entries.isEmpty()) {
                inAppManager.storage.load();
                // Same restore pattern as for push: work on a snapshot, throw on a key that
                // already has a logic, delete COMPLETED entries, and build a logic for the rest.
                for (NotifyInAppLogicData logicData : new LinkedList<NotifyInAppLogicData>(inAppManager.storage.entries.values())) {
                    if (inAppManager.logics.containsKey(logicData.getKey())) {
                        throw new IllegalStateException("All inapp keys must be unique");
                    }
                    if (logicData.getState() == NotifyLogicStateEnum.COMPLETED) {
                        DebugLog.d("NotifyInAppManager", "Remove %s because message COMPLETED", logicData.getKey());
                        inAppManager.storage.remove(logicData.getKey());
                        continue;
                    }
                    inAppManager.initLogic(logicData);
                }
            }
            // The count is logged after a fresh load that follows the removals above.
            inAppManager.storage.load();
            DebugLog.d("NotifyInAppManager", "Restore from storage %s inapps", inAppManager.storage.entries.size());
        }

        // When notify_use_banner is off, banner registration and restore are skipped entirely.
        if (!bannerManager.settings.get().isFeatureEnabled("notify_use_banner")) {
            DebugLog.d("NotifyBannerManager", "Disable banner. Stop initialization");
        } else {
            // Adds NOTIFY_MANAGER_BANNER_SHOW and NOTIFY_MANAGER_ICON_ACTION, which neither other
            // list has. Omits the button, image, URL, open, dismiss and landing-closed actions.
            bannerManager.bus.register(Arrays.asList(EventType.NOTIFY_BANNER_FETCH_DATA, EventType.NOTIFY_BANNER_REMOVE,
                    EventType.SERVER_ACTION_RESULT, EventType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, EventType.NOTIFY_DOWNLOAD_BATCH,
                    EventType.NOTIFY_API_CHANGE_USER_ID, EventType.NOTIFY_INCORRECT_SIGNATURE,
                    EventType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, EventType.APP_STATE_TRACKER_APP_OPENED,
                    EventType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, EventType.NOTIFY_STATE_SWITCH,
                    EventType.NOTIFY_STATE_DELAYED_MESSAGE, EventType.NOTIFY_MANAGER_REQUEST_DATA,
                    EventType.NOTIFY_MANAGER_BANNER_SHOW, EventType.NOTIFY_MANAGER_ICON_ACTION), bannerManager);

            bannerManager.storage.load();
            if (!bannerManager.storage.entries.isEmpty()) {
                bannerManager.storage.load();
                // Snapshot iteration, because storage.remove runs inside the loop.
                for (NotifyBannerLogicData logicData : new LinkedList<NotifyBannerLogicData>(bannerManager.storage.entries.values())) {
                    if (bannerManager.logics.containsKey(logicData.getKey())) {
                        throw new IllegalStateException("All banner keys must be unique");
                    }
                    if (logicData.getState() == NotifyLogicStateEnum.COMPLETED) {
                        DebugLog.d("NotifyBannerManager", "Remove %s because message COMPLETED", logicData.getKey());
                        bannerManager.storage.remove(logicData.getKey());
                        continue;
                    }
                    // Only entries that are not COMPLETED reach initLogic.
                    bannerManager.initLogic(logicData);
                }
            }
            // The logged count reflects storage after COMPLETED banners were removed.
            bannerManager.storage.load();
            DebugLog.d("NotifyBannerManager", "Restore from storage %s banners", bannerManager.storage.entries.size());
        }
    }
}
