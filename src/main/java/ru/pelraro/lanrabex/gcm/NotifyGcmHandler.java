/*
 * Receives GCM_MESSAGE_RECEIVED events from the event bus once initialize has registered it,
 * parses the first message argument as JSON into a NotifyGcmMessage, and runs it through a fixed
 * chain of filters: empty tracking id, instance id mismatch, duplicate tracking id, expired TTL.
 * Each filter records its own PushStatus statistic before the message is dropped. A message that
 * passes is timestamped, counted as Delivered and dispatched by type to a processor or to a bus
 * post. The receivedIds set is the only state kept between calls.
 */
package ru.pelraro.lanrabex.gcm;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Collections;
import java.util.HashSet;

import javax.inject.Inject;

import lanrabex.notifyapi.EventsStorage;
import lanrabex.di.Initializable;
import lanrabex.core.AppInstance;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;
import lanrabex.events.EventType;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.MessageHandler;
import lanrabex.annotation.JsonParser;
import lanrabex.request.MessageExtras;
import lanrabex.actions.ApiRequests;
import lanrabex.actions.StateActionHandler;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class NotifyGcmHandler implements MessageHandler, Initializable {
    public final EventBus messageBus;
    public final EventsStorage statsCollector;
    public final Lazy<AppInstance> instanceIdProvider;
    public final Lazy<NotifyApiSettings> apiSettings;
    public final Lazy<StateActionHandler> stateActionHandler;
    public final Lazy<MessageExtras> requestFactory;

    /**
     * Tracking ids already accepted, filled only by isDuplicate and never cleared here, so a
     * repeated id is dropped for the whole life of this handler instance.
     */
    public final HashSet<String> receivedIds = new HashSet<>();

    @Inject
    public NotifyGcmHandler(@NonNull final EventBus messageBus,
                            @NonNull final EventsStorage statsCollector,
                            @NonNull final Lazy<AppInstance> instanceIdProvider,
                            @NonNull final Lazy<NotifyApiSettings> apiSettings,
                            @NonNull final Lazy<StateActionHandler> stateActionHandler,
                            @NonNull final Lazy<MessageExtras> requestFactory) {
        super();
        this.messageBus = messageBus;
        this.statsCollector = statsCollector;
        this.instanceIdProvider = instanceIdProvider;
        this.apiSettings = apiSettings;
        this.stateActionHandler = stateActionHandler;
        this.requestFactory = requestFactory;
    }

    /**
     * Error paths pass null and get priority 5, as does a message asking to send events
     * immediately; any other message gets 1.
     */
    public static int resolveEventPriority(@Nullable final NotifyGcmMessage gcmMessage) {
        return (gcmMessage == null || gcmMessage.isSendEventsImmediately()) ? 5 : 1;
    }

    @Override
    public final void initialize() {
        // Only this one event type is subscribed, so handleMessage should normally see nothing
        // else; the type check there still guards against it.
        messageBus.register(Collections.singletonList(EventType.GCM_MESSAGE_RECEIVED), this);
    }

    @Override
    public final boolean handleMessage(@NonNull final Message message) {
        EventType messageType = EventFactory.getEventType(message, "NotifyGcmHandler");
        // False is returned only for a foreign event type; every GCM message yields true below,
        // even when it is dropped or fails to parse.
        if (messageType != EventType.GCM_MESSAGE_RECEIVED) {
            return false;
        }

        String content = EventFactory.getArgument(message, 0);

        DebugLog.debug("NotifyGcmHandler", "gcm message received: %s", content);
        try {
            NotifyGcmMessage gcmMessage = JsonParser.parse(content, NotifyGcmMessage.class);

            // The order of checks matters: isDuplicate adds the id to receivedIds as a side
            // effect, so it runs after the empty-id and instance checks, and an empty id or a
            // message for another instance never occupies a slot in the set.
            if (isMetaEmpty(gcmMessage)) {
                DebugLog.error("NotifyGcmHandler", "notification with empty id");
                return true;
            }

            if (isInstanceMismatch(gcmMessage)) {
                DebugLog.error("NotifyGcmHandler", "notification with not matched instance id");
                return true;
            }

            if (isDuplicate(gcmMessage)) {
                DebugLog.warn("NotifyGcmHandler", "notification dropped as a duplicate");
                return true;
            }

            if (isTtlExpired(gcmMessage)) {
                DebugLog.error("NotifyGcmHandler", "notification ttl expired");
                // an expired notification is still processed if it asks to be shown after expiry
                try {
                    // If requireNotification throws, for example on a non-notification message
                    // whose TTL expired, the catch below logs it and the message is dropped.
                    if (!gcmMessage.requireNotification().isShowExpired()) {
                        return true;
                    }
                    DebugLog.warn("NotifyGcmHandler", "notification ttl expired, but silent show expired true");
                } catch (NotifyGcmMessage.IllegalContentException ex) {
                    DebugLog.error("NotifyGcmHandler", ex.getMessage());
                    return true;
                }
            }

            // The local receive time replaces any timestamp from the payload before the message is
            // handed on, so later consumers see when this device got it.
            gcmMessage.setTimestamp(System.currentTimeMillis());

            // Every accepted message is counted as Delivered by tracking id here; the INAPP and
            // BANNER processors record a further Delivered event keyed by metadata JSON.
            statsCollector.collectEvent("PushStatus", "Delivered", null, gcmMessage.getTrackingId(), resolveEventPriority(gcmMessage));

            switch (gcmMessage.requireType()) {

                case NOTIFICATION:
                    processNotification(gcmMessage);
                    break;

                case PING:
                    DebugLog.debug("NotifyGcmHandler", "process ping message: %s", content);
                    statsCollector.collectEvent("PushStatus", "PingReceived", null, gcmMessage.getTrackingId(), resolveEventPriority(gcmMessage));
                    // A ping carries no content of its own; it only triggers an immediate settings
                    // update with a null payload.
                    messageBus.post(EventFactory.createMessage(EventType.NOTIFY_API_SETTINGS_UPDATE_NOW, (Object) null));
                    break;

                case INAPP:
                    processInApp(gcmMessage);
                    break;

                case BANNER:
                    processBanner(gcmMessage);
                    break;

                case FETCH_CONTENT:
                    // Fetch requests are forwarded with a null payload; the in-app layer fetches
                    // the data itself.
                    messageBus.post(EventFactory.createMessage(EventType.NOTIFY_INAPP_FETCH_DATA, (Object) null));
                    break;

                default:
                    // This exception is caught by the Throwable clause below and counted as
                    // GeneralError.
                    throw new IllegalArgumentException("unexpected message type " + gcmMessage.requireType());
            }
        } catch (NotifyGcmMessage.IllegalContentException ex) {
            // Statistics from these error paths carry no id, since the message may not have been
            // parsed, and use priority 5 via the null argument.
            DebugLog.warnWithException("NotifyGcmHandler", "failed to process server notification with illegal format", ex);
            statsCollector.collectEvent("PushStatus", "FormatError", null, null, resolveEventPriority(null));
        } catch (JsonParseException ex) {
            DebugLog.warnWithException("NotifyGcmHandler", "failed to process server notification with unexpected json", ex);
            statsCollector.collectEvent("PushStatus", "JsonError", null, null, resolveEventPriority(null));
        } catch (Throwable ex) {
            // Catching Throwable keeps any failure from escaping to the bus; the method still
            // returns true below.
            ErrorLog.error("NotifyGcmHandler", "failed to process server notification", ex);
            statsCollector.collectEvent("PushStatus", "GeneralError", null, null, resolveEventPriority(null));
        }

        return true;
    }

    /**
     * Records Delivered keyed by metadata JSON, sends a Delivered push status request stamped with
     * the current time in server terms only when the message asks for it, and then reposts the
     * message as NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED. The lazy dependencies are resolved only when
     * the request is actually sent.
     */
    public final void processInApp(@NonNull final NotifyGcmMessage gcmMessage) throws NotifyGcmMessage.IllegalContentException {
        DebugLog.debug("NotifyGcmHandler", "process inapp");

        statsCollector.collectEvent("PushStatus", "Delivered", null, gcmMessage.getMetadataJson(), resolveEventPriority(gcmMessage));

        if (gcmMessage.isPushStatusRequired()) {
            ApiRequests.sendRequest("NotifyGcmHandler", stateActionHandler.get(),
                    requestFactory.get()
                            .createPushStatusRequest(gcmMessage.getMetadataJson(),
                                    "Delivered",
                                    apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis())));
        }

        messageBus.post(EventFactory.createMessage(EventType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, gcmMessage));
    }

    /**
     * Same sequence as processInApp: Delivered statistic, optional push status request, then a
     * repost of the message on the bus.
     */
    public final void processBanner(@NonNull final NotifyGcmMessage gcmMessage) throws NotifyGcmMessage.IllegalContentException {
        DebugLog.debug("NotifyGcmHandler", "process banner");

        statsCollector.collectEvent("PushStatus", "Delivered", null, gcmMessage.getMetadataJson(), resolveEventPriority(gcmMessage));

        if (gcmMessage.isPushStatusRequired()) {
            ApiRequests.sendRequest("NotifyGcmHandler", stateActionHandler.get(),
                    requestFactory.get()
                            .createPushStatusRequest(gcmMessage.getMetadataJson(),
                                    "Delivered",
                                    apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis())));
        }

        messageBus.post(EventFactory.createMessage(EventType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, gcmMessage));
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either case is recorded as EmptyMeta
     * with no id and rejected.
     */
    public final boolean isMetaEmpty(@NonNull final NotifyGcmMessage gcmMessage) {
        if (TextUtils.isEmpty(gcmMessage.getTrackingId())) {
            statsCollector.collectEvent("PushStatus", "EmptyMeta", null, null, resolveEventPriority(null));
            return true;
        }
        return false;
    }

    public final boolean isInstanceMismatch(@NonNull final NotifyGcmMessage gcmMessage) {
        // A message without an instance id is meant for any instance and always passes this check.
        if (TextUtils.isEmpty(gcmMessage.getInstanceId())) {
            return false;
        }

        // A stored id is compared with TextUtils.equals, which treats two nulls as equal and null
        // against a value as unequal.
        if (!TextUtils.equals(gcmMessage.getInstanceId(), instanceIdProvider.get().getId())) {
            statsCollector.collectEvent("PushStatus", "InstanceNotMatched", null, gcmMessage.getMetadataJson(), resolveEventPriority(gcmMessage));
            return true;
        }

        return false;
    }

    public final boolean isDuplicate(@NonNull final NotifyGcmMessage gcmMessage) {
        // HashSet.add returns false when the id is already present, so the first sighting both
        // records the id and passes; e.g. id "a" passes once, and a second "a" is counted as
        // Duplicate.
        if (!receivedIds.add(gcmMessage.getTrackingId())) {
            statsCollector.collectEvent("PushStatus", "Duplicate", null, gcmMessage.getMetadataJson(), resolveEventPriority(gcmMessage));
            return true;
        }

        return false;
    }

    public final boolean isTtlExpired(@NonNull final NotifyGcmMessage gcmMessage) {
        // A message without a TTL never expires; otherwise the issue time and TTL go to
        // validateServerTTL, and a false result marks it expired.
        if (gcmMessage.getTtl() != null &&
                !apiSettings.get().validateServerTTL(gcmMessage.getIssueTime(), gcmMessage.getTtl())) {
            statsCollector.collectEvent("PushStatus", "TtlExpired", null, gcmMessage.getMetadataJson(), resolveEventPriority(gcmMessage));
            return true;
        }

        return false;
    }

    public final void processNotification(@NonNull final NotifyGcmMessage gcmMessage) throws NotifyGcmMessage.IllegalContentException {
        DebugLog.debug("NotifyGcmHandler", "process notification");

        NotifyGcmMessage.Notification notification = gcmMessage.requireNotification();

        // The toast chooses its landing from the notification's landing map, and that landing's
        // type is recorded under PushReceivedLandingType instead of a second Delivered event.
        NotifyGcmMessage.Notification.Landing landing = notification
                .getToast()
                .resolveLanding(notification.getLandingMap());

        statsCollector.collectEvent("PushReceivedLandingType", landing.getType(), null, gcmMessage.getMetadataJson(), resolveEventPriority(gcmMessage));

        if (gcmMessage.isPushStatusRequired()) {
            ApiRequests.sendRequest("NotifyGcmHandler", stateActionHandler.get(),
                    requestFactory.get()
                            .createPushStatusRequest(gcmMessage.getMetadataJson(),
                                    "Delivered",
                                    apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis())));
        }

        messageBus.post(EventFactory.createMessage(EventType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, gcmMessage));
    }
}
