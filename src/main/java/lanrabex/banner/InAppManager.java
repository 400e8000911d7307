/*
 * Keeps one live ProxyNotifyLogic per in-app message and routes event-bus messages to those
 * logics. handleMessage picks a path by event type. Fetch triggers call fetchInApps, and server
 * results and push messages go to handleIncomingInApp. Removals go through removeInApp, and
 * per-message or broadcast events go to dispatchToLogic or dispatchToAll. The logics map and the
 * InAppStorage entries are shared state kept in step: an incoming in-app is stored first and then
 * given a logic, and removing a registered logic drops both. fetchInApps may defer itself behind
 * an instance-secret update, setting waitingForSecret so that a later InstanceApiResponse retries
 * it.
 */
package lanrabex.banner;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import javax.inject.Inject;

import lanrabex.actions.ApiRequests;
import lanrabex.actions.StateActionHandler;
import lanrabex.core.KeyValueStore;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.inapp.InAppStorage;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.notifylogic.BaseNotifyLogic;
import lanrabex.notifylogic.ProxyNotifyLogic;
import lanrabex.request.MessageExtras;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyInAppResponse;
import ru.pelraro.notify.core.api.NotifyModule.ContextHolder;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public final class InAppManager implements MessageHandler {
    public final EventBus eventBus;
    public final Lazy<EventsStorage> eventsStorage;
    public final Lazy<SessionProvider> sessionProvider;
    public final Lazy<NotifyApiSettings> apiSettings;
    public final Lazy<MessageExtras> messageExtras;
    public final Lazy<StateActionHandler> stateActionHandler;
    public final ContextHolder contextHolder;
    public final InAppStorage storage;
    public final NotifyApiComponent apiComponent;

    /**
     * Live logics keyed by logicData.getKey(). removeInApp looks entries up by tracking id and
     * dispatchToLogic by notification id, so those ids must equal these keys for a logic to be
     * found.
     */
    public final HashMap<String, ProxyNotifyLogic> logics = new HashMap<>();
    /**
     * Set when fetchInApps was deferred for the instance secret. It is cleared and acted on only
     * when an InstanceApiResponse arrives that no in-app branch handled.
     */
    public boolean waitingForSecret = false;
    
    private static final String TAG = "NotifyInAppManager";

    /**
     * Storage is built here over the key-value store rather than injected, so each manager gets
     * its own InAppStorage. Each Lazy dependency is resolved only when a path first calls its
     * get().
     */
    @Inject
    public InAppManager(@NonNull final EventBus eventBus,
                 @NonNull final Lazy<StateActionHandler> stateActionHandler,
                 @NonNull final Lazy<MessageExtras> messageExtras,
                 @NonNull final Lazy<NotifyApiSettings> apiSettings,
                 @NonNull final Lazy<EventsStorage> eventsStorage,
                 @NonNull final Lazy<SessionProvider> sessionProvider,
                 @NonNull final ContextHolder contextHolder,
                 @NonNull final KeyValueStore keyValueStore,
                 @NonNull final NotifyApiComponent apiComponent) {
        super();
        this.eventBus = eventBus;
        this.stateActionHandler = stateActionHandler;
        this.messageExtras = messageExtras;
        this.apiSettings = apiSettings;
        this.contextHolder = contextHolder;
        this.storage = new InAppStorage(keyValueStore);
        this.apiComponent = apiComponent;
        this.eventsStorage = eventsStorage;
        this.sessionProvider = sessionProvider;
    }

    @Override
    public final boolean handleMessage(@NonNull Message message) {
        boolean handled = false;
        // EXTENDED mode is used only once the context holder is started.
        final EventFactory.MessageFactoryMode mode =
                contextHolder.started ? EventFactory.MessageFactoryMode.EXTENDED
                        : EventFactory.MessageFactoryMode.NONE;
        final EventType type = EventFactory.getEventType(message, TAG, mode);
        switch (type) {
            case APP_STATE_TRACKER_APP_OPENED: {
                // An app-open fetches only when the settings allow it; otherwise the event stays
                // unhandled.
                if (apiSettings.get().shouldFetchInApp()) {
                    fetchInApps();
                    handled = true;
                }
                break;
            }
            case NOTIFY_INAPP_FETCH_DATA: {
                fetchInApps();
                handled = true;
                break;
            }

            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_IMAGE_ACTION:
            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                // The payload is a Bundle whose notification_id names the target logic. A missing
                // id makes dispatchToLogic return false.
                final String id = ((Bundle) EventFactory.getPayload(message)).getString("notification_id");
                handled = dispatchToLogic(message, id);
                break;
            }
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA:
                final String key = EventFactory.getPayload(message);
                // entries must be loaded before the map is read directly, so ensureLoaded comes
                // before the get.
                storage.ensureLoaded();
                NotifyInAppLogicData existingData = storage.entries.get(key);
                final ProxyNotifyLogic existingLogic = logics.get(key);
                // Writes the live logic's current data over the stored entry only when both exist.
                // An id with no stored entry or no logic is not written.
                if (existingData != null && existingLogic != null) {
                    storage.put(key, (NotifyInAppLogicData) existingLogic.logicData);
                    handled = true;
                }
                break;
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                handled = dispatchToLogic(message, EventFactory.<String>getPayload(message));
                break;
            case SERVER_ACTION_RESULT:
                final ResponseBase response = EventFactory.getPayload(message);
                if (response instanceof NotifyInAppResponse && response.isSuccessful()) {
                    NotifyInAppResponse inAppResponse = (NotifyInAppResponse) response;
                    // A successful response with a null message list leaves handled false and
                    // falls through to the instance check below.
                    if (inAppResponse.getInappMessages() != null) {
                        handled = true;
                        for (NotifyGcmMessage inapp : inAppResponse.getInappMessages()) {
                            handleIncomingInApp(inapp);
                        }
                        // NOTIFY_INAPP_UPDATED is posted for every registered logic, including
                        // logics the response did not mention.
                        for (ProxyNotifyLogic logic : logics.values()) {
                            eventBus.post(EventFactory.createMessage(EventType.NOTIFY_INAPP_UPDATED,
                                    logic.logicData.getKey()));
                        }
                    }
                }
                // An InstanceApiResponse counts as handled even when no fetch is pending. The flag
                // only decides whether the deferred fetch runs.
                if (!handled && response instanceof InstanceApiResponse) {
                    // The instance secret has been sent, so a postponed fetch can run now
                    if (waitingForSecret) {
                        waitingForSecret = false;
                        fetchInApps();
                    }
                    handled = true;
                }
                break;
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE:
                // For these events the id is the first payload element rather than the whole
                // payload.
                final String currentId = EventFactory.<String>getPayload(message, 0);
                handled = dispatchToLogic(message, currentId);
                break;
            case NOTIFY_MANAGER_URL_CLICK_ACTION:
                // Here the Bundle carrying notification_id is the first payload element, not the
                // whole payload.
                final String urlId = ((Bundle) EventFactory.getPayload(message, 0)).getString("notification_id");
                handled = dispatchToLogic(message, urlId);
                break;
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED:
                final NotifyGcmMessage gcmMessage = EventFactory.getPayload(message);
                DebugLog.debug(TAG, "handle message %s", gcmMessage);
                NotifyGcmMessage.MessageType messageType;
                // Unsupported content breaks out with the event unhandled. Message types other
                // than INAPP and FETCH_CONTENT also end unhandled.
                try {
                    messageType = gcmMessage.requireType();
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    DebugLog.warn(TAG, "This type %s is not supported", gcmMessage);
                    break;
                }
                if (messageType == NotifyGcmMessage.MessageType.INAPP) {
                    handleIncomingInApp(gcmMessage);
                    handled = true;
                } else if (messageType == NotifyGcmMessage.MessageType.FETCH_CONTENT) {
                    fetchInApps();
                    handled = true;
                }
                break;
            case NOTIFY_API_CHANGE_USER_ID:
            case NOTIFY_INCORRECT_SIGNATURE:
                // Iterates over a copy because removeInApp deletes from logics while the loop
                // runs. Every in-app is dropped, and the event counts as handled even when none is
                // registered.
                for (ProxyNotifyLogic logic : new ArrayList<>(logics.values())) {
                    removeInApp(logic.logicData.getMessage());
                }
                handled = true;
                break;
            case NOTIFY_INAPP_REMOVE:
            case NOTIFY_INAPP_UPDATED:
            case NOTIFY_DOWNLOAD_BATCH:
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE:
                handled = dispatchToAll(message);
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Returns false when no logics exist. Otherwise it returns true only if every logic that did
     * not throw returned true; for example, results true, false, true give false. A logic throwing
     * IllegalContentException is logged and leaves the result unchanged. The loop runs over a copy
     * so the map can change while logics handle the message.
     */
    public final boolean dispatchToAll(@NonNull final Message message) {
        if (logics.isEmpty()) {
            return false;
        }

        boolean handled = true;
        final LinkedList<BaseNotifyLogic> copy = new LinkedList<>(logics.values());
        for (final BaseNotifyLogic logic : copy) {
            try {
                handled &= logic.handleMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException e) {
                ErrorLog.error(TAG, e, "Error while processing %s on message logic %s",
                        message, logic.logicData.getKey());
            }
        }
        return handled;
    }

    /**
     * Returns false for a null or empty id, an unknown id, or a logic that throws
     * IllegalContentException. Otherwise it returns the logic's own answer.
     */
    public final boolean dispatchToLogic(@NonNull final Message message, String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        final ProxyNotifyLogic logic = logics.get(id);
        if (logic == null) {
            DebugLog.debug(TAG, "Notification with id %s not found", id);
            return false;
        }
        try {
            return logic.handleMessage(message);
        } catch (NotifyGcmMessage.IllegalContentException e) {
            ErrorLog.error(TAG, e, "Error while processing %s on message logic %s",
                    message, logic.logicData.getKey());
            return false;
        }
    }

    /**
     * put replaces any logic already under this key. The catch removes whatever sits under the
     * key, so a failure here can also drop an earlier logic for the same message. Each failure is
     * logged and counted as one NotifyMessageErrorType Invalid event.
     */
    public final void initLogic(final NotifyInAppLogicData logicData) {
        try {
            final ProxyNotifyLogic notifyInAppLogic = new ProxyNotifyLogic(logicData, apiComponent);
            logics.put(logicData.getKey(), notifyInAppLogic);
            notifyInAppLogic.initialize();
        } catch (Exception e) {
            ErrorLog.error(TAG, e, "Failed to init notify inapp logic %s (%s)", logicData.getKey(), logicData.getMessage().getMetadataJson());
            eventsStorage.get().collectEvent("NotifyMessageErrorType",
                    "Invalid", null, logicData.getMessage().getMetadataJson(), 1);
            final String id = logicData.getKey();
            // The stored entry is dropped too, also when the constructor threw before a logic was
            // registered under this key.
            logics.remove(id);
            if (storage.remove(id) != null) {
                DebugLog.debug(TAG, "InApp with id %s removed", id);
            }
        }
    }

    public final void handleIncomingInApp(final NotifyGcmMessage message) {
        // A deleted message is only removed; it is never stored or given a logic.
        if (message.isDeleted()) {
            removeInApp(message);
            return;
        }
        long timestamp = message.getTimestamp();
        // A zero timestamp is replaced with the current time on the message object itself, before
        // the message is stored.
        if (timestamp == 0) {
            message.setTimestamp(System.currentTimeMillis());
        }

        storage.ensureLoaded();
        // Prior stored data under the tracking id, possibly null, is passed into the new data
        // along with the current session id.
        final NotifyInAppLogicData notifyInAppLogicData =
                storage.entries.get(message.getTrackingId());
        final NotifyInAppLogicData data = new NotifyInAppLogicData(message, notifyInAppLogicData,
                sessionProvider.get().getSession().getSessionId());
        storage.ensureLoaded();
        // An existing key means an update. If the new data's message is deleted,
        // NOTIFY_INAPP_REMOVE is posted, and the status is counted as Updated. A new key is
        // counted as Received.
        final boolean isUpdate = storage.entries.containsKey(data.getKey());
        if (isUpdate) {
            if (data.getMessage().isDeleted()) {
                eventBus.post(EventFactory.createMessage(EventType.NOTIFY_INAPP_REMOVE, data.getKey()));
            }
            eventsStorage.get().collectEvent("InAppStatus",
                    "Updated", null, message.getMetadataJson(), 1);
        } else {
            eventsStorage.get().collectEvent("InAppStatus",
                    "Received", null, message.getMetadataJson(), 1);
        }
        // Stored before initLogic so that its failure path can find and remove this entry. The
        // store still happens for an update that just posted a removal.
        storage.put(data.getKey(), data);
        initLogic(data);
    }

    /**
     * Acts only when a logic is registered under the tracking id. In that case the logic and the
     * stored entry are removed, NOTIFY_INAPP_REMOVE is posted and one Removed status is counted. A
     * stored entry with no live logic is left in storage.
     */
    public final void removeInApp(@NonNull final NotifyGcmMessage message) {
        DebugLog.debug(TAG, "Handle remove inapp %s", message.getTrackingId());
        final String id = message.getTrackingId();
        final BaseNotifyLogic logic = logics.remove(id);
        if (logic != null) {
            storage.remove(id);
            DebugLog.debug(TAG, "InApp with id %s removed", id);
            eventBus.post(EventFactory.createMessage(EventType.NOTIFY_INAPP_REMOVE, message.getTrackingId()));
            eventsStorage.get().collectEvent("InAppStatus",
                    "Removed", null, message.getMetadataJson(), 1);
        }
    }

    /**
     * Sends one request listing the tracking id and in-app timestamp of each live in-app.
     * handleMessage consumes the resulting NotifyInAppResponse from SERVER_ACTION_RESULT.
     */
    public final void fetchInApps() {
        DebugLog.debug(TAG, "Handle request update inapp");
        // Deferred path: sets waitingForSecret and posts a settings update. The
        // InstanceApiResponse branch of handleMessage then calls this method again.
        if (apiSettings.get().needToSendInstanceSecret()) {
            waitingForSecret = true;
            eventBus.post(EventFactory.createMessage(EventType.NOTIFY_API_SETTINGS_UPDATE_NOW, (Object) null));
            DebugLog.info(TAG, "Instance secret need to send. When instance secret send, retry fetch");
            return;
        }
        // With no user id, or an empty first part, nothing is sent and the last-fetch mark is not
        // updated.
        if (apiSettings.get().getUserId() == null || TextUtils.isEmpty(apiSettings.get().getUserId().first)) {
            DebugLog.debug(TAG, "Can't execute update InApp without userid!");
            return;
        }
        final ArrayList<RequestTimestamp> ids = new ArrayList<>(logics.size());
        for (final ProxyNotifyLogic logic : logics.values()) {
            final NotifyGcmMessage message = logic.logicData.getMessage();
            final NotifyGcmMessage.InApp inApp = message.getInApp();
            // A logic whose message has no InApp part is logged and left out of the list instead
            // of failing the whole fetch.
            if (inApp == null) {
                ErrorLog.error(TAG, new IllegalArgumentException(),
                        "Not found InApp in InApp message %s", message.getTrackingId());
                continue;
            }
            ids.add(new RequestTimestamp(message.getTrackingId(), inApp.getTimestamp()));
        }
        // Marked before sending. With no logics registered, the mark is still set and an empty
        // list is still sent.
        apiSettings.get().markLastFetchInApp();
        DebugLog.debug(TAG, "Request inapp data with inapps: %s", Arrays.toString(ids.toArray()));
        ApiRequests.sendRequest(TAG, stateActionHandler.get(), messageExtras.get().inAppApiRequest(ids));
    }
}
