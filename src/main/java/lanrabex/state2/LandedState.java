/*
 * Banner landed state: it reads landings from the message's banner and adds icon-tap handling to
 * the shared landing events. nextState stays LANDED only while the session is in the foreground
 * and every banner icon points to a known landing; otherwise it returns to waiting. In onMessage,
 * an icon tap whose landing completes stays LANDED. Shared events that complete the message send
 * it back to waiting, and shared events with no result keep it LANDED.
 */
package lanrabex.state2;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lanrabex.actions.StateActionHandler;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.landed.BaseLandingState;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.request.MessageExtras;
import lanrabex.state.DisplayType;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.IllegalContentException;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Icon;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing.LandingType;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public final class LandedState extends BaseLandingState {

    /**
     * Landing types an icon tap may open directly; any other type, ACTIVITY included, makes an
     * icon tap return null.
     */
    public static final List<LandingType> directLandings = Arrays.asList(
            LandingType.DEEPLINK,
            LandingType.WEBLINK,
            LandingType.OPEN_MAIN
    );

    public final Lazy<SessionProvider> sessionProvider;

    public LandedState(final NotifyLogicData data,
                       final Context context,
                       final Lazy<EventBus> eventBus,
                       final Lazy<SessionProvider> sessionProvider,
                       final Lazy<EventsStorage> eventTracker,
                       final StateActionHandler commands,
                       final MessageExtras extras,
                       final Lazy<NotifyApiSettings> settings,
                       final Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.LANDED, data, eventBus, eventTracker, commands, extras, context, settings, networkManager);
        this.sessionProvider = sessionProvider;
    }

    /**
     * No preparation is needed before actions in this state.
     */
    @Override
    public void onBeforeAction() {
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum nextState(@Nullable final NotifyLogicStateEnum fromState) throws IllegalContentException {
        // A background session sends the state back to waiting.
        if (!sessionProvider.get().getSession().foreground) {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        } else {
            // One icon whose landing id is missing from the banner landings is enough to wait.
            // With icons pointing to "a" and "b" and only "a" present, the result is
            // WAITING_FOR_CONTENT_AND_EVENT.
            for (Icon icon : logicData.getMessage().requireBanner().requireIcons()) {
                final Landing landing = logicData.getMessage().requireBanner().requireLandings().get(icon.getLandingId());
                if (landing == null) {
                    return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
                }
            }
            return NotifyLogicStateEnum.LANDED;
        }
    }

    @Override
    public Map<String, Landing> getLandings() throws IllegalContentException {
        return logicData.getMessage().requireBanner().requireLandings();
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum onMessage(@NonNull final EventType type,
                                          @NonNull final Message msg) throws IllegalContentException {

        if (type == EventType.NOTIFY_MANAGER_ICON_ACTION) {
            // Icon events carry their bundle as argument 0.
            final Bundle data = EventFactory.getArg(msg, 0);
            final NotifyLogicStateEnum nextState;
            final String itemId = data.getString("activity_id");
            if (TextUtils.isEmpty(itemId)) {
                nextState = null;
            } else {
                final Landing landing = getLandings().get(itemId);
                if (landing == null || !directLandings.contains(landing.getType())) {
                    nextState = null;
                } else {
                    nextState = handleLanding(landing, DisplayType.Banner);
                    if (nextState != null) {
                        // The icon is found by matching its landing id to the activity id. The
                        // first match supplies the open actions, and no actions run if no icon
                        // matches.
                        Icon icon = null;
                        for (final Icon iconToFind : logicData.getMessage().requireBanner().requireIcons()) {
                            if (itemId.equals(iconToFind.getLandingId())) {
                                icon = iconToFind;
                                break;
                            }
                        }
                        if (icon != null) {
                            processActions(icon.getOpenActions());
                        }
                    }
                    // A completed icon landing keeps the banner landed instead of finishing it; a
                    // null result from handleLanding is returned as null.
                    if (nextState == NotifyLogicStateEnum.COMPLETED) {
                        return NotifyLogicStateEnum.LANDED;
                    }
                }
            }
            return nextState;
        } else {
            // Shared events that complete the message go back to waiting, any other state passes
            // through, and null falls through to LANDED.
            final NotifyLogicStateEnum nextState = super.onMessage(type, msg);
            if (nextState == NotifyLogicStateEnum.COMPLETED) {
                return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
            } else if (nextState != null) {
                return nextState;
            }
        }

        return NotifyLogicStateEnum.LANDED;
    }
}
