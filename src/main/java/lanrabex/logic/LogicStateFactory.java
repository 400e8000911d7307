package lanrabex.logic;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

import lanrabex.state.BaseLogicState;

/**
 * An interface of factory for returning BaseLogicState objects by name.
 */
public interface LogicStateFactory {

    /**
     * Creates and returns BaseLogicState object by its name and specified
     * logic and storage data.
     *
     * @param name name of creating state
     * @param logicData data of states
     * @return returns state object by name, if name is correct and supported
     * @throws NotifyGcmMessage.IllegalContentException if the state content is illegal
     */
    @NonNull
    BaseLogicState getLogicStateFromName(@NonNull final NotifyLogicStateEnum name,
                                         @NonNull final NotifyLogicData logicData)
            throws NotifyGcmMessage.IllegalContentException;
}
