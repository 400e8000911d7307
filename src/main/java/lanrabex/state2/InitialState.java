/*
 * Starting state of the message logic; both of its methods move straight to
 * WAITING_FOR_CONTENT_AND_EVENT.
 */
package lanrabex.state2;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.events.EventBus;
import lanrabex.events.EventType;
import lanrabex.state.BaseLogicState;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public final class InitialState extends BaseLogicState {
    public InitialState(NotifyLogicData data,
                        final Lazy<EventBus> eventBus,
                        final Lazy<NotifyApiSettings> settings,
                        final Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.INITIAL, data, eventBus, settings, networkManager);
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum nextState(@Nullable final NotifyLogicStateEnum fromState) {
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum onMessage(@NonNull EventType type, @NonNull Message msg) {
        // Any event also moves to waiting; nothing in the event is read.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
