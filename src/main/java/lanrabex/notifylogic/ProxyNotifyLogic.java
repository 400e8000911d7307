/*
 * Notification logic whose states come from a NotifyInAppLogicStateFactory built on the same API
 * component that injects the base class; all switching behaviour is inherited unchanged.
 */
package lanrabex.notifylogic;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import lanrabex.logic.NotifyInAppLogicStateFactory;

public final class ProxyNotifyLogic extends BaseNotifyLogic {

    public ProxyNotifyLogic(@NonNull NotifyLogicData logicData,
                            @NonNull NotifyApiComponent apiComponent) {
        super(new NotifyInAppLogicStateFactory(apiComponent), logicData, apiComponent);
    }
}
