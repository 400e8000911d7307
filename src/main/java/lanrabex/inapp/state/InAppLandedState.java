/*
 * Landing state for in-app messages. While the app session is in the foreground, it opens the
 * landing screen named by the message's in-app landing id, records an opened or error event, and
 * stays LANDED; in the background it falls back to waiting. It feeds BaseLandingState the in-app
 * landing map through getLandings and delegates event handling to it. A COMPLETED result from the
 * base handler is turned back into waiting rather than ending the message.
 */
package lanrabex.inapp.state;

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
import lanrabex.notifyapi.SessionProvider;
import lanrabex.request.MessageExtras;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.api.NetworkManager;

public final class InAppLandedState extends BaseLandingState {
    public final Context context;
    /**
     * Read on each nextState call, so the foreground check always uses the current session.
     */
    public final Lazy<SessionProvider> sessionProvider;
    /**
     * Also handed to the base class; kept here to record landing-opened and activity-error events.
     */
    public final Lazy<EventsStorage> eventCollector;

    public InAppLandedState(@NonNull NotifyLogicData data, @NonNull Context context,
                            @NonNull Lazy<EventBus> eventBus,
                            @NonNull Lazy<SessionProvider> sessionProvider,
                            @NonNull Lazy<EventsStorage> eventCollector,
                            @NonNull StateActionHandler stateActionHandler,
                            @NonNull MessageExtras messageExtras,
                            @NonNull Lazy<NotifyApiSettings> apiSettings,
                            @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.LANDED, data, eventBus, eventCollector,
                stateActionHandler, messageExtras, context, apiSettings, networkManager);

        this.context = context;
        this.sessionProvider = sessionProvider;
        this.eventCollector = eventCollector;
    }

    @Override
    public final void onBeforeAction() {
        //do nothing while in landing!
    }

    @Override
    public final Map<String, NotifyGcmMessage.Notification.Landing> getLandings() throws NotifyGcmMessage.IllegalContentException {
        // Uses the landing map from the in-app part of the message, not the notification part that
        // PushLandedState reads.
        return logicData.getMessage().requireInApp().requireLandingMap();
    }

    @NonNull
    @Override
    public final NotifyLogicStateEnum nextState(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        // In the background no activity is started; the message goes back to waiting, whose
        // readiness check also requires a foreground session.
        if (!sessionProvider.get().getSession().foreground) {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        }

        String activityId = logicData.getMessage().requireInApp().requireInAppLanding();
        NotifyGcmMessage.Notification.Landing landing = logicData.getMessage().requireInApp().requireLandingMap().get(activityId);
        // An id with no entry in the landing map ends the message as COMPLETED instead of opening
        // a screen with nothing to show.
        if (landing == null) {
            return NotifyLogicStateEnum.COMPLETED;
        }

        try {
            Intent intent = new Intent(context, NewImageAndTextActivity.class);
            // NEW_TASK lets startActivity work from a context that is not an Activity; CLEAR_TOP
            // brings an existing instance of the landing activity forward instead of stacking
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The in-app path passes the logic-data key as notification_id, while the push path
            // passes the tracking id.
            intent.putExtra("notification_id", logicData.getKey());
            intent.putExtra("activity_id", activityId);
            // The whole message is serialized to JSON so the activity receives everything it needs
            // through the intent.
            intent.putExtra("message_json", JsonParser.toJson(logicData.getMessage()));
            context.startActivity(intent);

            eventCollector.get().collectEvent("NotifyMessageLandingOpened", landing.getType(), buildDebugProps(), logicData.getMessage().getMetadataJson(), getEventFlags());
        } catch (Throwable e) {
            DebugLog.e("NotifyInAppStateLanded", "Failed to start activity", e);
            eventCollector.get().collectEvent("NotifyMessageErrorType", "ActivityError",
                    buildDebugProps(), logicData.getMessage().getMetadataJson(), getEventFlags());

            return NotifyLogicStateEnum.COMPLETED;
        }
        return NotifyLogicStateEnum.LANDED;
    }

    @Nullable
    @Override
    public final NotifyLogicStateEnum onMessage(@NonNull EventType eventType, @NonNull Message msg) throws NotifyGcmMessage.IllegalContentException {
        NotifyLogicStateEnum nextState = super.onMessage(eventType, msg);
        // COMPLETED from the base handler becomes WAITING_FOR_CONTENT_AND_EVENT, so the in-app
        // message returns to waiting instead of finishing.
        if (nextState == NotifyLogicStateEnum.COMPLETED) {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        }

        if (nextState != null) {
            return nextState;
        }

        // A null result from the base handler means no transition, so the state stays LANDED.
        return NotifyLogicStateEnum.LANDED;
    }
}
