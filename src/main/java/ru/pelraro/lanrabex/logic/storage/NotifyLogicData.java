/*
 * Stores a pushed message together with its NotifyLogicStateEnum state, which starts at INITIAL.
 * The key and timestamp are read from the message's tracking id and timestamp.
 */
package ru.pelraro.lanrabex.logic.storage;

import androidx.annotation.NonNull;

import lanrabex.core.KeyedTimestamp;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyLogicData implements KeyedTimestamp, Gsonable {

    private NotifyLogicStateEnum state = NotifyLogicStateEnum.INITIAL;

    protected NotifyGcmMessage message;

    /**
     * Leaves message null, so getTimestamp and getKey throw and getMessage returns null until
     * message is assigned.
     */
    public NotifyLogicData() {
    }

    public NotifyLogicData(@NonNull NotifyGcmMessage message) {
        this.message = message;
    }

    @Override
    public final long getTimestamp() {
        return message.getTimestamp();
    }

    @Override
    public String getKey() {
        return message.getTrackingId();
    }

    @NonNull
    public final NotifyLogicStateEnum getState() {
        // Turns a null state, for example one left by setState(null), back into INITIAL.
        if (state == null) {
            state = NotifyLogicStateEnum.INITIAL;
        }
        return state;
    }

    public final void setState(NotifyLogicStateEnum stateEnum) {
        state = stateEnum;
    }

    @NonNull
    public final NotifyGcmMessage getMessage() {
        return message;
    }
}
