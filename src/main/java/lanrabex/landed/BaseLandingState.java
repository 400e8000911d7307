/*
 * Turns user interactions with a shown landing into the next logic state for a notification
 * message. onMessage switches on the event type. The button, image, open and dismiss cases read an
 * "activity_id" from the event bundle, look it up in the map from getLandings, and go on only when
 * it names an ACTIVITY landing. Subclasses supply that map and the onBeforeAction hook. Dismissal,
 * render failure and URL clicks record an event through eventTracker and end with COMPLETED. The
 * other paths may return null, which LandedState treats as staying LANDED.
 */
package lanrabex.landed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import lanrabex.actions.StateActionHandler;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.provider.MessageListener;
import lanrabex.request.MessageExtras;
import lanrabex.state.DisplayType;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.IllegalContentException;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.BigImage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Button;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing.Activity;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing.LandingType;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public abstract class BaseLandingState extends AbstractLandingState {

    /**
     * Stored here as well as passed to the superclass, so this class can record the dismiss, hide,
     * render-failure and URL events itself.
     */
    public final Lazy<EventsStorage> eventTracker;
    /**
     * Starts the ACTION_VIEW activity for a clicked URL.
     */
    public final Context context;

    public BaseLandingState(final NotifyLogicStateEnum type,
                            final NotifyLogicData data,
                            final Lazy<EventBus> eventBus,
                            final Lazy<EventsStorage> eventTracker,
                            final StateActionHandler commands,
                            final MessageExtras extras,
                            final Context context,
                            final Lazy<NotifyApiSettings> settings,
                            final Lazy<NetworkManager> networkManager) {
        super(type, data, eventBus, eventTracker, commands, extras, context, settings, networkManager);
        this.eventTracker = eventTracker;
        this.context = context;
    }

    /**
     * Runs in the button, image, open, dismiss and URL cases, after the event data is read and
     * before any landing lookup or URL launch; LandedState leaves it empty.
     */
    public abstract void onBeforeAction();

    /**
     * Landings keyed by id. Both the event's activity_id and the landings resolved by buttons,
     * images and dismissal are looked up here, and a single event may call this several times.
     */
    public abstract Map<String, Landing> getLandings() throws IllegalContentException;

    /**
     * Returns the next state for an event, or null when the event names no usable ACTIVITY landing
     * or produces no state. IllegalContentException from getLandings or from resolving a landing
     * reaches the caller.
     */
    @Override
    @Nullable
    public NotifyLogicStateEnum onMessage(@NonNull final EventType type,
                                          @NonNull final Message msg) throws
            IllegalContentException {
        DebugLog.debug("NotifyCommonStateLanded", "handle msg %s (data = %s)", type, msg);

        final Bundle data;
        NotifyLogicStateEnum nextState;
        switch (type) {
            case NOTIFY_MANAGER_BUTTON_ACTION: {
                data = EventFactory.getData(msg);
                onBeforeAction();
                String itemId = data.getString("activity_id");
                // An absent or empty activity id ends handling with null before any landing is
                // looked up.
                if (TextUtils.isEmpty(itemId)) {
                    return null;
                }

                final Landing landing = getLandings().get(itemId);
                if (landing == null || landing.getType() != LandingType.ACTIVITY) {
                    return null;
                }

                final Activity activity = landing.getActivity();
                // A missing button_index reads as -1 and fails the range check. With three buttons
                // only indices 0, 1 and 2 pass, so index 3 returns null.
                final int index = data.getInt("button_index", -1);
                if (index < 0 || index >= activity.getButtons().length) {
                    return null;
                }
                final Button button = activity.getButtons()[index];
                nextState = handleLanding(button.resolveLanding(getLandings()), DisplayType.NotifyActivity);
                // Button actions run only when handleLanding produced a state, so a rejected
                // landing triggers no actions.
                if (nextState != null) {
                    processActions(button.getActions());
                }
                return nextState;
            }
            case NOTIFY_MANAGER_IMAGE_ACTION: {
                data = EventFactory.getData(msg);
                onBeforeAction();
                final String itemId = data.getString("activity_id");
                if (TextUtils.isEmpty(itemId)) {
                    return null;
                }

                final Landing landing = getLandings().get(itemId);
                if (landing == null || landing.getType() != LandingType.ACTIVITY) {
                    return null;
                }

                final Activity activity = landing.getActivity();
                final BigImage[] actions = activity.getImgActions();
                if (actions == null || actions.length == 0) {
                    return null;
                }

                // Image actions are tried in order, and the first one whose resolved landing
                // yields a state wins: its actions run and the remaining images are skipped. If
                // none yields a state the result is null.
                for (final BigImage imageAction : actions) {
                    nextState = handleLanding(imageAction.resolveLanding(getLandings()), DisplayType.NotifyActivity);
                    if (nextState != null) {
                        processActions(imageAction.getActions());
                        return nextState;
                    }
                }
                return null;
            }

            case NOTIFY_MANAGER_LANDING_CLOSED:
                return hideLanding();
            case NOTIFY_MANAGER_REQUEST_DATA: {
                // пытаются загрузить содержимое сообщения
                final MessageListener listener = EventFactory.getArg(msg, 1);
                // The listener is the second message argument and is handed the stored message
                // directly; no state change follows.
                listener.onReceive(logicData.getMessage());
                return null;
            }

            case NOTIFY_MANAGER_OPEN_ACTION: {
                data = EventFactory.getData(msg);
                onBeforeAction();
                final String itemId = data.getString("activity_id");
                if (TextUtils.isEmpty(itemId)) {
                    return null;
                }

                final Landing landing = getLandings().get(itemId);
                if (landing == null || landing.getType() != LandingType.ACTIVITY) {
                    return null;
                }

                final Activity activity = landing.getActivity();

                // Open actions run without a state change, so this case always returns null.
                processActions(activity.getOpenActions());
                return null;
            }

            case NOTIFY_MANAGER_DISMISS_ACTION: {
                data = EventFactory.getData(msg);
                onBeforeAction();
                final String itemId = data.getString("activity_id");
                if (TextUtils.isEmpty(itemId)) {
                    // Unlike the other cases, a dismiss with a missing id or a non-activity
                    // landing still completes the message.
                    return NotifyLogicStateEnum.COMPLETED;
                }

                final Landing landingFrom = getLandings().get(itemId);
                if (landingFrom == null || landingFrom.getType() != LandingType.ACTIVITY) {
                    return NotifyLogicStateEnum.COMPLETED;
                }

                final Activity activity = landingFrom.getActivity();

                // Records the close with the message metadata before the dismiss actions and the
                // dismiss landing are handled.
                eventTracker.get().collectEvent("NotifyMessageDismissed", "ActivityClose", buildDebugProps(),
                        logicData.getMessage().getMetadataJson(), getEventFlags());

                processActions(activity.getDismissActions());

                final Landing landingTo = activity.resolveDismissLanding(getLandings());
                // Only an OPEN_MAIN dismiss landing has an effect here; any other type just
                // completes.
                if (landingTo.getType() == LandingType.OPEN_MAIN) {
                    openMainActivity(DisplayType.NotifyActivity);
                }
                return NotifyLogicStateEnum.COMPLETED;
            }

            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
                // A render failure is recorded as an error and completes the message without
                // running any actions.
                eventTracker.get().collectEvent("NotifyMessageErrorType", "LandingRenderError", buildDebugProps(),
                        logicData.getMessage().getMetadataJson(), getEventFlags());
                return NotifyLogicStateEnum.COMPLETED;
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                // URL events carry their bundle and the URL as arguments 0 and 1 rather than as a
                // data bundle.
                data = EventFactory.getArg(msg, 0);
                final String url = EventFactory.getArg(msg, 1);
                onBeforeAction();

                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is required when an activity is started from a context that is not
                    // an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    eventTracker.get().collectEvent("NotifyMessageContentUrlClicked", url, buildDebugProps(),
                            logicData.getMessage().getMetadataJson(), getEventFlags());
                } catch (Throwable e) {
                    DebugLog.error("NotifyCommonStateLanded", "Failed to open web link", e);
                    eventTracker.get().collectEvent("NotifyMessageContentUrlError", url, buildDebugProps(),
                            logicData.getMessage().getMetadataJson(), getEventFlags());
                }

                return NotifyLogicStateEnum.COMPLETED;
            }
            default:
                return null;
        }

    }

    /**
     * Records the landing as hidden and completes the message; it is reached when the landing is
     * closed.
     */
    public NotifyLogicStateEnum hideLanding() {
        eventTracker.get().collectEvent("NotifyMessageDismissed", "ActivityHide", buildDebugProps(),
                logicData.getMessage().getMetadataJson(), getEventFlags());
        return NotifyLogicStateEnum.COMPLETED;
    }
}
