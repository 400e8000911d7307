/*
 * Notification logic whose states come from a NotifyPushLogicStateFactory built on the same API
 * component that injects the base class; all switching behaviour is inherited unchanged.
 */
package lanrabex.notifylogic;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import lanrabex.logic.NotifyPushLogicStateFactory;

public final class DefaultNotifyLogic extends BaseNotifyLogic {

    public DefaultNotifyLogic(@NonNull NotifyLogicData logicData,
                              @NonNull NotifyApiComponent apiComponent) {
        super(new NotifyPushLogicStateFactory(apiComponent), logicData, apiComponent);
    }
}
