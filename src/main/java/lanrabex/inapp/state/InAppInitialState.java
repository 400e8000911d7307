/*
 * Entry state of the in-app flow. It does no work of its own. Both a fresh entry through nextState
 * and any incoming event through onMessage send the machine straight to
 * WAITING_FOR_CONTENT_AND_EVENT, where downloads and trigger listening begin.
 */
package lanrabex.inapp.state;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.events.EventBus;
import lanrabex.events.EventType;
import lanrabex.state.BaseLogicState;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public final class InAppInitialState extends BaseLogicState {

    public InAppInitialState(@NonNull NotifyLogicData data, @NonNull Lazy<EventBus> eventBus,
                             @NonNull Lazy<NotifyApiSettings> apiSettings,
                             @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.INITIAL, data, eventBus, apiSettings, networkManager);
    }

    @NonNull
    @Override
    public final NotifyLogicStateEnum nextState(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
        // The previous state is ignored, so entering from any state, or from none, gives the same
        // result.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Nullable
    @Override
    public final NotifyLogicStateEnum onMessage(@NonNull EventType eventType, @NonNull Message msg) {
        // Neither the event type nor the message payload is inspected, so any event at all moves
        // the machine on.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
