package ru.pelraro.lanrabex.logic.helpers;

import java.util.EnumMap;
import java.util.EnumSet;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

public final class StateSwitchValidator {

    public static final class StateInvalidException extends Exception {

        public StateInvalidException(String message) {
            super(message);
        }
    }

    /**
     * Keys are target states; each value is the set of states that may switch into that key.
     * COMPLETED accepts a switch from any state, including itself.
     */
    public static final EnumMap transitions = new EnumMap(NotifyLogicStateEnum.class);

    static {
        EnumMap enumMap = transitions;

        enumMap.put(NotifyLogicStateEnum.INITIAL, EnumSet.of(NotifyLogicStateEnum.NOTIFIED));
        enumMap.put(NotifyLogicStateEnum.PRE_SHOW, EnumSet.of(NotifyLogicStateEnum.INITIAL));
        enumMap.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT, EnumSet.of(NotifyLogicStateEnum.INITIAL));
        // Can be entered both from INITIAL and from LANDED.
        enumMap.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, EnumSet.of(NotifyLogicStateEnum.INITIAL, NotifyLogicStateEnum.LANDED));
        enumMap.put(NotifyLogicStateEnum.NOTIFIED, EnumSet.of(NotifyLogicStateEnum.WAITING_FOR_CONTENT, NotifyLogicStateEnum.PRE_SHOW, NotifyLogicStateEnum.LANDED));
        // LANDED and NOTIFIED list each other, so the flow may go back and forth between them.
        enumMap.put(NotifyLogicStateEnum.LANDED, EnumSet.of(NotifyLogicStateEnum.PRE_SHOW, NotifyLogicStateEnum.NOTIFIED, NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT));
        enumMap.put(NotifyLogicStateEnum.COMPLETED, EnumSet.allOf(NotifyLogicStateEnum.class));
    }
}
