/*
 * Handles event-bus messages about in-app banners. It fetches banner lists from the server, turns
 * each incoming banner message into a ComponentNotifyLogic held in the logics map and saved in
 * BannerStorage, and forwards later events to one or all of those logics. A fetch needs the
 * instance secret to have been sent first. If it has not, fetchBanners sets pendingFetch and asks
 * for a settings update, and the next InstanceApiResponse result retries the fetch. Server
 * responses and push messages both pass through handleIncomingBanner, while removals drop the live
 * logic and its stored entry and post NOTIFY_BANNER_REMOVE.
 */
package lanrabex.banner;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import lanrabex.actions.ApiRequests;
import lanrabex.actions.StateActionHandler;
import lanrabex.banner2.BannerStorage;
import lanrabex.core.KeyValueStore;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifylogic.ComponentNotifyLogic;
import lanrabex.provider.MessageFilter;
import lanrabex.provider.MessageListener;
import lanrabex.request.MessageExtras;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyBannerResponse;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public final class BannerManager implements MessageHandler {
    private static final String TAG = "NotifyBannerManager";

    @NonNull
    public final EventBus bus;
    @NonNull
    public final Lazy<StateActionHandler> stateActionHandler;
    @NonNull
    public final Lazy<MessageExtras> messageExtras;
    @NonNull
    public final Lazy<EventsStorage> analytics;
    @NonNull
    public final Lazy<NotifyApiSettings> settings;
    @NonNull
    public final NotifyModule.ContextHolder contextHolder;

    // Set when a fetch waits for the instance secret to be sent first
    public boolean pendingFetch = false;
    /**
     * Live logic for each banner, keyed by its logic data's key. removeBanner looks entries up by
     * tracking id, so those strings must match for a banner to be removed.
     */
    @NonNull
    public final HashMap<String, ComponentNotifyLogic> logics = new HashMap<>();
    @NonNull
    public final BannerStorage storage;
    public final NotifyApiComponent apiComponent;

    @Inject
    public BannerManager(
        @NonNull EventBus bus,
        @NonNull Lazy<StateActionHandler> stateActionHandler,
        @NonNull Lazy<MessageExtras> messageExtras,
        @NonNull Lazy<NotifyApiSettings> settings,
        @NonNull Lazy<EventsStorage> analytics,
        @NonNull NotifyModule.ContextHolder contextHolder,
        @NonNull KeyValueStore keyValueStore,
        @NonNull NotifyApiComponent apiComponent
    ) {
        this.bus = bus;
        this.stateActionHandler = stateActionHandler;
        this.messageExtras = messageExtras;
        this.settings = settings;
        this.contextHolder = contextHolder;
        // Storage is built here over the injected key-value store rather than injected, so this
        // manager owns its BannerStorage instance.
        this.storage = new BannerStorage(keyValueStore);
        this.apiComponent = apiComponent;
        this.analytics = analytics;
    }

    /**
     * Returns true when the event was consumed. Dispatched cases return whatever the target logics
     * report.
     */
    @Override
    public final boolean handleMessage(@NonNull Message message) {
        // Payloads are parsed in EXTENDED mode only once the context holder reports started.
        EventType eventType = EventFactory.parseEvent(message, TAG, contextHolder.started ? EventFactory.MessageFactoryMode.EXTENDED : EventFactory.MessageFactoryMode.NONE);

        // Checked before the switch, so with the flag off every event is declined, including
        // removals and server results.
        if (!settings.get().isFeatureEnabled("notify_use_banner")) {
            DebugLog.info(TAG, "Disable banner. Stop handleMessage " + eventType.name());
            return false;
        }
        switch (eventType) {
            case APP_STATE_TRACKER_APP_OPENED: {
                // When no fetch is due, the app-opened event breaks out and ends in the final
                // return false.
                if (settings.get().shouldFetchBanner()) {
                    fetchBanners();
                    return true;
                }
                break;
            }
            case NOTIFY_BANNER_FETCH_DATA: {
                fetchBanners();
                return true;
            }
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED: {
                NotifyGcmMessage messageInput = EventFactory.getPayload(message);
                DebugLog.info(TAG, "handle message %s", messageInput);
                NotifyGcmMessage.MessageType type;
                // requireType throws for content it cannot classify, and the push is then declined
                // instead of being processed.
                try {
                    type = messageInput.requireType();
                } catch (NotifyGcmMessage.IllegalContentException ex) {
                    DebugLog.warning(TAG, "This type %s is not supported", messageInput);
                    return false;
                }
                if (type == NotifyGcmMessage.MessageType.BANNER) {
                    handleIncomingBanner(messageInput);
                    return true;
                }
                if (type == NotifyGcmMessage.MessageType.FETCH_CONTENT) {
                    fetchBanners();
                    return true;
                }
                // Push types other than BANNER and FETCH_CONTENT are left for other handlers.
                return false;
            }
            case SERVER_ACTION_RESULT: {
                ResponseBase response = EventFactory.getPayload(message);
                // A successful NotifyBannerResponse with a non-null list marks the event handled.
                // A failed banner response or one with a null list is treated like any other
                // non-instance response and returns false.
                boolean handled = false;
                if (response instanceof NotifyBannerResponse) {
                    if (response.isSuccessful()) {
                        NotifyBannerResponse bannerResponse = (NotifyBannerResponse) response;
                        if (bannerResponse.getBannerMessages() != null) {
                            for (NotifyGcmMessage gcmMessage : bannerResponse.getBannerMessages()) {
                                handleIncomingBanner(gcmMessage);
                            }
                            handled = true;
                        }
                    }
                }
                if (!handled) {
                    // An instance response is always consumed. It triggers at most one deferred
                    // fetch: for example, fetchBanners runs while the secret is pending and sets
                    // pendingFetch; the next instance result clears the flag and calls
                    // fetchBanners again.
                    if (response instanceof InstanceApiResponse) {
                        if (pendingFetch) {
                            pendingFetch = false;
                            fetchBanners();
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA: {
                String key = EventFactory.getPayload(message);
                // Loads storage before reading its entries map directly.
                storage.ensureLoaded();
                NotifyBannerLogicData logicData = storage.entries.get(key);
                ComponentNotifyLogic componentNotifyLogic = logics.get(key);
                // Writes the logic's current data back only when both a stored entry and a live
                // logic exist for the key. The cast assumes the logic holds NotifyBannerLogicData.
                if (logicData != null && componentNotifyLogic != null) {
                    storage.put(key, (NotifyBannerLogicData) componentNotifyLogic.logicData);
                    return true;
                }
                return false;
            }
            case NOTIFY_API_CHANGE_USER_ID:
            case NOTIFY_INCORRECT_SIGNATURE: {
                // The copy is needed because removeBanner removes entries from logics while this
                // loop runs; iterating the map itself would fail with
                // ConcurrentModificationException.
                ArrayList<ComponentNotifyLogic> list = new ArrayList<>(logics.values());
                for (ComponentNotifyLogic logic : list) {
                    removeBanner(logic.logicData.getMessage());
                }
                return true;
            }
            case NOTIFY_BANNER_REMOVE:
            case NOTIFY_DOWNLOAD_BATCH:
                return dispatchToAll(message);
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                // For these events the payload itself is the logic id.
                return dispatchToLogic(message, EventFactory.getPayload(message));
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE:
                // These events carry the logic id as payload 0.
                return dispatchToLogic(message, EventFactory.getPayload(message, 0));
            case NOTIFY_MANAGER_ICON_ACTION: {
                Bundle bundle = EventFactory.getPayload(message);
                return dispatchToLogic(message, bundle.getString("notification_id"));
            }
            // Payload 0 is the listener and payload 1 the filter. Only banners in the LANDED state
            // are offered to the filter, and the listener receives its result.
            case NOTIFY_MANAGER_BANNER_SHOW: {
                MessageListener listener = EventFactory.getPayload(message, 0);
                MessageFilter filter = EventFactory.getPayload(message, 1);
                LinkedList<NotifyGcmMessage> list = new LinkedList<>();
                for (ComponentNotifyLogic componentNotifyLogic : logics.values()) {
                    NotifyBannerLogicData logicData = (NotifyBannerLogicData) componentNotifyLogic.logicData;
                    if (logicData.getState() == NotifyLogicStateEnum.LANDED) list.add(logicData.getMessage());
                }
                listener.onReceive(filter.doFilter(list));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when there are no logics. Otherwise every logic gets the message and the
     * results are ANDed: logics returning true, false and true give false. A logic that throws
     * IllegalContentException is logged and leaves the result unchanged.
     */
    public final boolean dispatchToAll(@NonNull Message message) {
        if (logics.isEmpty()) {
            return false;
        }

        boolean result = true;
        // Iterates a copy, so changes to logics made during dispatch do not affect this loop.
        LinkedList<ComponentNotifyLogic> logicList = new LinkedList<>(logics.values());
        for (ComponentNotifyLogic logic : logicList) {
            try {
                result &= logic.handleMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException ex) {
                ErrorLog.error(TAG, ex, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
            }
        }

        return result;
    }

    /**
     * Returns false for a null or empty id, for an id with no live logic, and when the logic
     * throws IllegalContentException. Otherwise it returns that logic's own result.
     */
    public final boolean dispatchToLogic(@NonNull Message message, String logicId) {
        if (TextUtils.isEmpty(logicId)) {
            return false;
        }

        ComponentNotifyLogic logic = logics.get(logicId);
        if (logic == null) {
            DebugLog.info(TAG, "Notification with id %s not found", logicId);
            return false;
        }

        try {
            return logic.handleMessage(message);
        } catch (NotifyGcmMessage.IllegalContentException ex) {
            ErrorLog.error(TAG, ex, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
        }
        return false;
    }

    /**
     * Registers the logic before initialize, so a failure inside initialize can be undone by
     * removing the key from both the map and storage. If the constructor itself throws, nothing
     * was put, so the remove finds nothing and the stored entry stays.
     */
    public final void initLogic(NotifyBannerLogicData logicData) {
        try {
            ComponentNotifyLogic  logic = new ComponentNotifyLogic(logicData, apiComponent);
            logics.put(logicData.getKey(), logic);
            logic.initialize();
        } catch (Exception e) {
            ErrorLog.error(TAG, e, "Failed to init notify banner logic %s (%s)",
                           logicData.getKey(), logicData.getMessage().getMetadataJson());

            // Any failure is also counted as an "Invalid" analytics event carrying the message
            // metadata.
            analytics.get().collectEvent("NotifyMessageErrorType", "Invalid", null, logicData.getMessage().getMetadataJson(), 1);

            String key = logicData.getKey();
            if (logics.remove(key) != null) {
                storage.remove(key);
                DebugLog.info(TAG, "banner with id %s removed", key);
            }
        }
    }

    /**
     * Deleted messages go to removeBanner. Otherwise the banner is saved to storage before its
     * logic is built, and a failed build removes that entry again in initLogic.
     */
    public final void handleIncomingBanner(NotifyGcmMessage message) {
        if (message.isDeleted()) {
            removeBanner(message);
            return;
        }

        // A zero timestamp is replaced by the current time before the logic data is created from
        // the message.
        if (message.getTimestamp() == 0) {
            message.setTimestamp(System.currentTimeMillis());
        }
        NotifyBannerLogicData item = new NotifyBannerLogicData(message);
        String key = item.getKey();
        storage.ensureLoaded();
        // An already stored key counts as an update: NOTIFY_BANNER_REMOVE is posted for the old
        // banner and "Updated" is recorded. A new key records "Received".
        if (storage.entries.containsKey(key)) {
            bus.post(EventFactory.createMessage(EventType.NOTIFY_BANNER_REMOVE, item.getKey()));
            analytics.get().collectEvent("BannerStatus", "Updated", null, message.getMetadataJson(), 1);
        } else {
            analytics.get().collectEvent("BannerStatus", "Received", null, message.getMetadataJson(), 1);
        }
        storage.put(item.getKey(), item);

        initLogic(item);
    }

    /**
     * Looks the banner up by tracking id. When no live logic exists, nothing happens: no storage
     * change, no event and no analytics.
     */
    public final void removeBanner(@NonNull NotifyGcmMessage message) {
        DebugLog.info(TAG, "Handle remove banner %s", message.getTrackingId());
        String trackingId = message.getTrackingId();
        if (logics.remove(trackingId) != null) {
            storage.remove(trackingId);
            DebugLog.info(TAG, "banner with id %s removed", trackingId);
            bus.post(EventFactory.createMessage(EventType.NOTIFY_BANNER_REMOVE, message.getTrackingId()));
            analytics.get().collectEvent("BannerStatus", "Removed", null, message.getMetadataJson(), 1);
        }
    }

    /**
     * Requests fresh banner data, sending each live banner's tracking id and banner timestamp. It
     * defers itself while the instance secret is unsent and does nothing without a non-empty user
     * id.
     */
    public final void fetchBanners() {
        DebugLog.info(TAG, "Handle request update banner");
        if (settings.get().needToSendInstanceSecret()) {
            pendingFetch = true;
            // The (Object) cast on null selects the createMessage overload that takes one object
            // payload.
            bus.post(EventFactory.createMessage(EventType.NOTIFY_API_SETTINGS_UPDATE_NOW, (Object) null));
            DebugLog.debug(TAG, "Instance secret need to send. When instance secret send, retry fetch");
            return;
        }
        if (settings.get().getUserId() != null && !TextUtils.isEmpty(settings.get().getUserId().first)) {
            List<RequestTimestamp> requestData = new ArrayList<>(logics.size());
            for (ComponentNotifyLogic logic : logics.values()) {
                NotifyGcmMessage message = logic.logicData.getMessage();
                NotifyGcmMessage.Banner banner = message.getBanner();
                // Messages without a Banner part are logged and left out of the request instead of
                // stopping the fetch.
                if (banner == null) {
                    ErrorLog.error(TAG, new IllegalArgumentException(), "Not found Banner in Banner message %s", message.getTrackingId());
                    continue;
                }

                RequestTimestamp item = new RequestTimestamp(message.getTrackingId(), banner.getTimestamp());
                requestData.add(item);
            }

            // The fetch time is marked before the request is executed, once the request list has
            // been built.
            settings.get().markLastFetchBanner();
            DebugLog.info(TAG, "Request banner data with banners: %s", requestData);
            ApiRequests.execute(TAG, stateActionHandler.get(), messageExtras.get().bannerApiRequest(requestData));
        } else {
            DebugLog.info(TAG, "Can't execute update banner without userid!");
        }
    }
}
