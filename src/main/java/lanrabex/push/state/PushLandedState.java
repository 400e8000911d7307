/*
 * Landing state for push notifications. On a first entry, with no previous state, it only moves to
 * NOTIFIED; on a later entry it opens the landing named by the toast's landing id and stays
 * LANDED. It gives BaseLandingState the notification's landing map and keeps LANDED for events the
 * base does not handle. hideLanding decides whether hiding the landing completes the message or
 * returns it to NOTIFIED.
 */
package lanrabex.push.state;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import lanrabex.actions.StateActionHandler;
import lanrabex.annotation.JsonParser;
import lanrabex.events.EventBus;
import lanrabex.events.EventType;
import lanrabex.landed.BaseLandingState;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.request.MessageExtras;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.api.NetworkManager;

public final class PushLandedState extends BaseLandingState {

    public final Context context;
    /**
     * Also handed to the base class; kept here for opened, error and dismissed events.
     */
    public final Lazy<EventsStorage> eventCollector;

    public PushLandedState(@NonNull NotifyLogicData data,
                           @NonNull Lazy<EventBus> eventBus,
                           @NonNull Lazy<EventsStorage> eventCollector,
                           @NonNull StateActionHandler stateActionHandler,
                           @NonNull MessageExtras messageExtras,
                           @NonNull Context context,
                           @NonNull Lazy<NotifyApiSettings> apiSettings,
                           @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.LANDED, data, eventBus, eventCollector,
                stateActionHandler, messageExtras, context, apiSettings, networkManager);

        this.context = context;
        this.eventCollector = eventCollector;
    }

    @Override
    public final void onBeforeAction() {
        //do nothing while in landing!
    }

    @Override
    public final Map<String, NotifyGcmMessage.Notification.Landing> getLandings() throws NotifyGcmMessage.IllegalContentException {
        // Reads the notification part of the message through getLandingMap, where the in-app state
        // uses a require call on the in-app part.
        return logicData.getMessage().requireNotification().getLandingMap();
    }

    @Nullable
    @Override
    public final NotifyLogicStateEnum onMessage(@NonNull EventType eventType, @NonNull Message msg) throws NotifyGcmMessage.IllegalContentException {
        NotifyLogicStateEnum nextState = super.onMessage(eventType, msg);
        // Unlike the in-app landing, COMPLETED from the base handler passes through unchanged, so
        // a push message can finish from this state.
        if (nextState != null) {
            return nextState;
        }
        return NotifyLogicStateEnum.LANDED;
    }

    @NonNull
    @Override
    public final NotifyLogicStateEnum nextState(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        // With no previous state the landing is not opened; the message goes to NOTIFIED, and the
        // screen opens only when this state is entered from another state.
        if (previousState == null) {
            return NotifyLogicStateEnum.NOTIFIED;
        }

        String activityId = logicData.getMessage().requireNotification().getToast().requireLanding();
        // Goes through getLandings, so this lookup uses the same map the base class receives.
        NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
        // A landing id with no entry in the map ends the message instead of opening a screen.
        if (landing == null) {
            return NotifyLogicStateEnum.COMPLETED;
        }
        try {
            Intent intent = new Intent(context, NewImageAndTextActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Passes the tracking id as notification_id, where the in-app path passes the
            // logic-data key.
            intent.putExtra("notification_id", logicData.getMessage().getTrackingId());
            intent.putExtra("activity_id", activityId);
            intent.putExtra("message_json", JsonParser.toJson(logicData.getMessage()));
            context.startActivity(intent);

            // Debug properties are sent as null here, while the in-app path sends
            // buildDebugProps().
            eventCollector.get().collectEvent("NotifyMessageLandingOpened", landing.getType(), null, logicData.getMessage().getMetadataJson(), getEventFlags());
        } catch (Throwable e) {
            // Any failure, whether in serialization or in starting the activity, is logged,
            // reported as ActivityError, and ends the message.
            DebugLog.e("NotifyPushStateLanded", "Failed to start activity", e);
            eventCollector.get().collectEvent("NotifyMessageErrorType", "ActivityError",
                    null, logicData.getMessage().getMetadataJson(), getEventFlags());
            return NotifyLogicStateEnum.COMPLETED;
        }

        return NotifyLogicStateEnum.LANDED;
    }

    @Override
    public final NotifyLogicStateEnum hideLanding() {
        // With notify_keep_activity on, hiding returns to NOTIFIED without a dismissed event, so
        // the message stays active.
        if (apiSettings.get().isFeatureEnabled("notify_keep_activity")) {
            return NotifyLogicStateEnum.NOTIFIED;
        }
        // Otherwise the hide is recorded as a dismissal and the message is completed.
        eventCollector.get().collectEvent("NotifyMessageDismissed", "ActivityHide", null, logicData.getMessage().getMetadataJson(), getEventFlags());
        return NotifyLogicStateEnum.COMPLETED;
    }
}
