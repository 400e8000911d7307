/*
 * Banner variant of NotifyLogicData that adds no fields; its key is the message tracking id, as in
 * the base class, but final here.
 */
package ru.pelraro.lanrabex.logic.storage.banner;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public class NotifyBannerLogicData extends NotifyLogicData {

    private NotifyBannerLogicData() {

    }

    public NotifyBannerLogicData(@NonNull NotifyGcmMessage message) {
        super(message);
    }

    @Override
    public final String getKey() {
        return message.getTrackingId();
    }
}
