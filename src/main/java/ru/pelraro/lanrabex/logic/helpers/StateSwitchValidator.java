/*
 * Builds a public static table once, at class load, from each listed NotifyLogicStateEnum state to
 * a set of states. StateInvalidException is a checked exception that carries a message.
 */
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
     * Raw EnumMap keyed by the enum. Calling get for a state with no entry returns null, and any
     * caller can still change the table.
     */
    public static final EnumMap transitions = new EnumMap(NotifyLogicStateEnum.class);

    static {
        transitions.put(NotifyLogicStateEnum.INITIAL, EnumSet.of(NotifyLogicStateEnum.NOTIFIED));
        transitions.put(NotifyLogicStateEnum.PRE_SHOW, EnumSet.of(NotifyLogicStateEnum.INITIAL));
        transitions.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT, EnumSet.of(NotifyLogicStateEnum.INITIAL));
        transitions.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, EnumSet.of(NotifyLogicStateEnum.INITIAL, NotifyLogicStateEnum.LANDED));
        transitions.put(NotifyLogicStateEnum.NOTIFIED, EnumSet.of(NotifyLogicStateEnum.WAITING_FOR_CONTENT, NotifyLogicStateEnum.PRE_SHOW, NotifyLogicStateEnum.LANDED));
        transitions.put(NotifyLogicStateEnum.LANDED, EnumSet.of(NotifyLogicStateEnum.PRE_SHOW, NotifyLogicStateEnum.NOTIFIED, NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT));
        // COMPLETED is paired with every enum value, itself included.
        transitions.put(NotifyLogicStateEnum.COMPLETED, EnumSet.allOf(NotifyLogicStateEnum.class));
    }
}
