/*
 * Final state of the logic: nextState and onMessage both return COMPLETED whatever they are given,
 * so once the logic reaches this state it stays there. It carries no fields beyond what
 * BaseLogicState holds.
 */
package lanrabex.landed;

import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.COMPLETED;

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

public final class CompletedState extends BaseLogicState {

    public CompletedState(@NonNull final NotifyLogicData logicData,
                          @NonNull final Lazy<EventBus> eventBus,
                          @NonNull final Lazy<NotifyApiSettings> apiSettings,
                          @NonNull final Lazy<NetworkManager> networkManager) {
        // COMPLETED is fixed as this state's own enum, so callers pass only the shared
        // dependencies.
        super(COMPLETED, logicData, eventBus, apiSettings, networkManager);
    }

    @NonNull
    @Override
    public final NotifyLogicStateEnum nextState(@Nullable final NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        // prevState is ignored, including null; the state always points back to itself.
        return COMPLETED;
    }

    @Nullable
    @Override
    public final NotifyLogicStateEnum onMessage(@NonNull final EventType event,
                                                @NonNull final Message message) throws NotifyGcmMessage.IllegalContentException {
        // Neither the event type nor the message is read, and the result is never null even though
        // the signature allows it.
        return COMPLETED;
    }
}
