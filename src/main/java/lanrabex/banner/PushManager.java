/*
 * Handles push-notification events, keeping one DefaultNotifyLogic per notification key in logics
 * and a persisted copy of its data in storage. handleMessage decodes the event type and does one
 * of three things: creates a logic for a newly received notification, routes the event to the
 * single logic named by its id, or fans it out to all logics. Events routed by id are also
 * reported to the facade's push listener. Those that arrive while no listener is set are queued
 * and replayed in arrival order before the next routed event that finds one.
 */
package lanrabex.banner;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import lanrabex.core.KeyValueStore;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventFactory.MessageFactoryMode;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.notifylogic.DefaultNotifyLogic;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.push.PushStorage;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.core.api.NotifyModule.ContextHolder;
import ru.pelraro.notify.core.api.NotifyPushListener;

public final class PushManager implements MessageHandler {

    @NonNull
    public final EventBus bus;

    @NonNull
    public final NotifyApiComponent apiComponent;

    @NonNull
    public final Lazy<EventsStorage> analytics;

    @NonNull
    public final PushStorage storage;

    /**
     * Live logics by key. Entries are added by createLogic, removed by removeLogic and all dropped
     * on API_RESET.
     */
    @NonNull
    public final HashMap<String, DefaultNotifyLogic> logics = new HashMap<>();
    @NonNull
    public final ContextHolder contextHolder;
    /**
     * Events routed while NotifyFacade has no push listener. They are flushed to the listener,
     * oldest first, when a later routed event finds it set.
     */
    @NonNull
    public final List<Message> pendingMessages = new LinkedList<Message>();

    /**
     * PushStorage is created here from the key-value store rather than injected. analytics is
     * Lazy, so EventsStorage is obtained only when createLogic first reports a failure.
     */
    @Inject
    public PushManager(@NonNull EventBus bus, @NonNull KeyValueStore keyValueStore, @NonNull ContextHolder contextHolder, @NonNull NotifyApiComponent apiComponent, @NonNull Lazy<EventsStorage> analytics) {
        this.bus = bus;
        this.contextHolder = contextHolder;
        this.apiComponent = apiComponent;
        this.storage = new PushStorage(keyValueStore);
        this.analytics = analytics;
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // The decoding mode depends on whether contextHolder reports started. dispatchToLogic
        // decodes with NONE regardless, only to name events for the listener.
        EventType type = EventFactory.getEventType(message, TAG, contextHolder.started ? MessageFactoryMode.EXTENDED : MessageFactoryMode.NONE);

        final Bundle payload;

        switch (type) {
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED: {
                NotifyGcmMessage gcmMessage = EventFactory.getPayload(message);
                DebugLog.d(TAG, "handle message %s", gcmMessage);

                NotifyGcmMessage.MessageType messageType;

                // A message whose type cannot be resolved is rejected with false instead of
                // letting IllegalContentException escape.
                try {
                    messageType = gcmMessage.requireType();
                } catch (NotifyGcmMessage.IllegalContentException ex) {
                    DebugLog.w(TAG, "This type %s is not supported", gcmMessage);
                    return false;
                }

                if (messageType == NotifyGcmMessage.MessageType.NOTIFICATION) {
                    // A repeat of an already tracked notification is ignored instead of getting a
                    // second logic.
                    if (logics.containsKey(gcmMessage.getTrackingId())) {
                        DebugLog.w(TAG, "Notification %s has been already added", gcmMessage);
                        return false;
                    }

                    NotifyPushLogicData logicData = new NotifyPushLogicData(gcmMessage);

                    // Data is persisted before the logic is built. If createLogic fails, its
                    // removeLogic call deletes this stored entry again and the event returns
                    // false.
                    storage.put(logicData.getKey(), logicData);
                    return createLogic(logicData) != null;
                } else {
                    DebugLog.w(TAG, "This type %s is not supported", gcmMessage);
                    return false;
                }
            }
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                // This branch and the next route by the notification_id string in a Bundle
                // payload. A missing id makes dispatchToLogic return false.
                payload = EventFactory.getPayload(message, 0);
                return dispatchToLogic(message, payload.getString("notification_id"));
            }
            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_IMAGE_ACTION:
            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                payload = EventFactory.getPayload(message);
                return dispatchToLogic(message, payload.getString("notification_id"));
            }
            // Returns true even when storage has no entries map to clear.
            case API_RESET: {
                logics.clear();
                HashMap entries = storage.entries;
                if (entries != null) {
                    entries.clear();
                    storage.save();
                }
                return true;
            }
            // Broadcast events go to every logic. The result is false when there are no logics,
            // and otherwise true only if all of them return true.
            case SERVER_ACTION_REMOVED:
            case NOTIFY_DOWNLOAD_BATCH:
            case SERVER_ACTION_FAILURE:
            case SERVER_ACTION_RESULT:
            case NOTIFY_CONTENT_STATE_CHANGED:
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS:
                return dispatchToAll(message);
            // For these events the payload itself is the notification id string.
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                String notificationId = EventFactory.getPayload(message);
                return dispatchToLogic(message, notificationId);
            }
            // Storage is reloaded and the entry checked. COMPLETED data removes the notification
            // from memory and storage; otherwise the live logic's current logicData is written
            // back. Returns false when the id is not in storage or has no live logic.
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA: {
                String notificationId = EventFactory.getPayload(message);
                storage.load();
                NotifyPushLogicData logicData = storage.entries.get(notificationId);
                if (logicData != null) {
                    if (logicData.getState() == NotifyLogicStateEnum.COMPLETED) {
                        removeLogic(notificationId);
                        return true;
                    }
                    DefaultNotifyLogic logic = logics.get(notificationId);
                    if (logic != null) {
                        storage.put(notificationId, (NotifyPushLogicData) logic.logicData);
                        return true;
                    }
                }
                return false;
            }
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE:
                String notificationId = EventFactory.getPayload(message, 0);
                return dispatchToLogic(message, notificationId);
            default:
                return false;
        }
    }

    /**
     * On any exception the failure is logged, counted as a ManagerInitError analytics event, and
     * the key is removed from both logics and storage. Example: if initialize throws for key K,
     * both lose K and the method returns null.
     */
    @Nullable
    public DefaultNotifyLogic createLogic(@NonNull NotifyPushLogicData data) {
        try {
            DefaultNotifyLogic notifyLogic = new DefaultNotifyLogic(data, apiComponent);
            // put runs before initialize, which is why the catch must call removeLogic to undo
            // this map entry as well as the stored data.
            logics.put(data.getKey(), notifyLogic);
            notifyLogic.initialize();
            return notifyLogic;
        }  catch (Exception ex) {
            DebugLog.w(TAG, ex, "Failed to init notify logic %s (%s)", data.getKey(), data.getMessage().getTrackingId());
            analytics.get().collectEvent(
                    "NotifyMessageErrorType",
                    "ManagerInitError",
                    null,
                    data.getMessage().getMetadataJson(),
                    1
            );
            removeLogic(data.getKey());
            return null;
        }
    }

    public boolean dispatchToAll(@NonNull Message message) {
        if (logics.isEmpty()) {
            return false;
        }

        boolean result = true;
        // Iterates a copy of the values so the map can change during handling without breaking the
        // loop.
        LinkedList<DefaultNotifyLogic> logicList = new LinkedList<DefaultNotifyLogic>(logics.values());
        for (DefaultNotifyLogic notifyLogic : logicList) {
            try {
                // &= keeps calling every logic even after one returns false. A logic that throws
                // IllegalContentException is logged and leaves result unchanged. Example: true,
                // false, true gives false.
                result &= notifyLogic.handleMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException ex) {
                ErrorLog.e(TAG, ex, "Error while processing %s on message logic %s", message, notifyLogic.logicData.getKey());
            }
        }

        return result;
    }

    public boolean dispatchToLogic(@NonNull Message message, @Nullable String notificationId) {
        // A null or empty id, or an id with no live logic, returns false without notifying the
        // listener or queueing the message.
        if (TextUtils.isEmpty(notificationId)) {
            return false;
        }

        DefaultNotifyLogic logic = logics.get(notificationId);

        if (logic == null) {
            DebugLog.d(TAG, "Notification with id %s not found", notificationId);
            return false;
        }
        try {
            // The listener is read from the facade on every call, so queued events go out as soon
            // as a later routed event finds it set.
            final NotifyPushListener notifyPushListener = NotifyFacade.getModule().pushListener;
            if (notifyPushListener != null) {
                for (Message pendingMessage : pendingMessages) {
                    notifyPushListener.onEvent(EventFactory.getEventType(pendingMessage, TAG, MessageFactoryMode.NONE).toString(), notificationId, pendingMessage);
                }
                pendingMessages.clear();
                notifyPushListener.onEvent(EventFactory.getEventType(message, TAG, MessageFactoryMode.NONE).toString(), notificationId, message);
            } else {
                // Without a listener the message is queued, but the logic below still handles it
                // right away.
                pendingMessages.add(message);
            }
            // Returns the logic's own result. An IllegalContentException thrown anywhere in this
            // block is logged and turned into false.
            return logic.handleMessage(message);
        } catch (NotifyGcmMessage.IllegalContentException ex) {
            ErrorLog.e(TAG, ex, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
            return false;
        }
    }

    /**
     * Both removals always run, so a key present on only one side is still cleared there. Each
     * mismatch is logged with a new RuntimeException that captures the calling stack.
     */
    public void removeLogic(@NonNull String notificationId) {
        boolean isPresentInMemory = logics.remove(notificationId) != null;
        boolean isPresentInStorage = storage.remove(notificationId) != null;

        if (isPresentInMemory) {
            DebugLog.d(TAG, "Notification object with id %s removed from memory", notificationId);
        }

        if (isPresentInStorage) {
            DebugLog.d(TAG, "Notification with id %s removed from storage", notificationId);
        }

        if (isPresentInMemory && !isPresentInStorage) {
            ErrorLog.e(TAG, new RuntimeException(), "Notification removed from memory, but not found in storage");
        }

        if (!isPresentInMemory && isPresentInStorage) {
            ErrorLog.e(TAG, new RuntimeException(), "Notification removed from storage, but not found in memory");
        }
    }

    private static final String TAG = "NotifyPushManager";

}
