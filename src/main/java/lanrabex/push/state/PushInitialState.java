/*
 * Entry state for push messages. An expired message is ended immediately; otherwise a remote
 * feature flag routes it either to PRE_SHOW or to WAITING_FOR_CONTENT. Every decision is made in
 * nextState, so events that arrive while in this state cause no transition.
 */
package lanrabex.push.state;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.bar.Notifier;
import lanrabex.events.EventBus;
import lanrabex.events.EventType;
import lanrabex.logic2.InAppGateHelper;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.state.BaseLogicState;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public final class PushInitialState extends BaseLogicState {

    /**
     * Built with this state as its owner; this class uses it only for the expiry check.
     */
    public final InAppGateHelper gateHelper;

    public PushInitialState(@NonNull NotifyLogicData data, @NonNull Lazy<EventBus> eventBus,
                            @NonNull Lazy<NotifyApiSettings> apiSettings,
                            @NonNull Lazy<EventsStorage> eventCollector,
                            @NonNull Lazy<Notifier> notifier,
                            @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.INITIAL, data, eventBus, apiSettings, networkManager);

        gateHelper = new InAppGateHelper(data, apiSettings, eventCollector, notifier, this);
    }

    @NonNull
    @Override
    public final NotifyLogicStateEnum nextState(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        // Expiry is checked first, so an expired message ends as COMPLETED before any content or
        // pre-show work begins.
        if (gateHelper.checkExpired()) {
            return NotifyLogicStateEnum.COMPLETED;
        }
        // The flag is read on every call, so a change applies to each message that enters this
        // state afterwards.
        if (apiSettings.get().isFeatureEnabled("notify_restrict_background_optimization")) {
            return NotifyLogicStateEnum.PRE_SHOW;
        } else {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
        }
    }

    @Nullable
    @Override
    public final NotifyLogicStateEnum onMessage(@NonNull EventType eventType, @NonNull Message msg) throws NotifyGcmMessage.IllegalContentException {

        // Null means no transition; this state decides everything in nextState.
        return null;
    }
}
