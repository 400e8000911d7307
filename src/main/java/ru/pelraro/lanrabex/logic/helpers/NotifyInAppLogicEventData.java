/*
 * Holds one in-app trigger event (name, timeout, value) plus the time it fired, which is null
 * while unfired. The copy constructor is how an event gets marked fired, and compareTo orders
 * events by that time, so sorting puts unfired ones first.
 */
package ru.pelraro.lanrabex.logic.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyInAppLogicEventData implements Gsonable, Comparable {

    @NonNull
    private String name;
    @Nullable
    private Integer timeout;
    @Nullable
    private String value;
    @Nullable
    private Long firedTime;

    public NotifyInAppLogicEventData() {
        // Keeps name non-null, as its annotation promises.
        name = "EMPTY";
    }

    public NotifyInAppLogicEventData(NotifyGcmMessage.InApp.TriggerEvent event) throws NotifyGcmMessage.IllegalContentException {
        name = event.requireName();
        timeout = event.getTimeout();
        value = event.getValue();
        firedTime = null;
    }

    /**
     * Copies the event data unchanged; passing a null time gives an unfired copy.
     */
    public NotifyInAppLogicEventData(NotifyInAppLogicEventData event, @Nullable Long time) {
        name = event.name;
        timeout = event.timeout;
        value = event.value;
        firedTime = time;
    }

    @NonNull
    public final String getName() {
        return name;
    }

    @Nullable
    public final Integer getTimeout() {
        return timeout;
    }

    @Nullable
    public final String getValue() {
        return value;
    }

    @Nullable
    public final Long getFiredTime() {
        return firedTime;
    }

    @Override
    public final int compareTo(Object another) {
        NotifyInAppLogicEventData data = (NotifyInAppLogicEventData) another;
        // Null fired times count as Long.MIN_VALUE: an unfired event against one fired at 1000
        // gives -1, and two unfired events compare equal.
        return Long.valueOf(firedTime == null ? Long.MIN_VALUE : firedTime).compareTo(data.firedTime == null ? Long.MIN_VALUE : data.firedTime);
    }
}
