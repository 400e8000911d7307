/*
 * Notification logic whose states come from a NotifyBannerLogicStateFactory built on the same API
 * component that injects the base class; all switching behaviour is inherited unchanged.
 */
package lanrabex.notifylogic;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import lanrabex.logic.NotifyBannerLogicStateFactory;

public final class ComponentNotifyLogic extends BaseNotifyLogic {

    public ComponentNotifyLogic(@NonNull NotifyLogicData logicData,
                                @NonNull NotifyApiComponent apiComponent) {
        super(new NotifyBannerLogicStateFactory(apiComponent), logicData, apiComponent);
    }
}
