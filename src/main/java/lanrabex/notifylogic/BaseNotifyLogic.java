/*
 * Drives one stored notification message through a state machine whose states come from the
 * injected factory. Every state change travels as a NOTIFY_STATE_SWITCH event through the
 * dispatcher and is applied in handleMessage, which calls switchState under the switchingState
 * guard. switchState validates the step, exits the old state, builds and persists the new one, and
 * may then dispatch a further switch chosen by the new state. Other incoming events are wrapped as
 * delayed messages, re-dispatched and offered to the current state, whose answer can trigger
 * another switch. Failures move the stored data to COMPLETED.
 */
package lanrabex.notifylogic;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;
import lanrabex.di.DispatcherComponent;
import lanrabex.state.BaseLogicState;
import lanrabex.logic.LogicStateFactory;
import lanrabex.notifyapi.EventsStorage;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.StateSwitchValidator;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public abstract class BaseNotifyLogic {

    private static final String TAG = "BaseNotifyLogic";

    public final NotifyLogicData logicData;
    public final LogicStateFactory stateFactory;

    /**
     * Null until the first successful switchState; while it is null, switchState skips transition
     * validation and delayed messages go unhandled.
     */
    @Nullable
    public BaseLogicState currentState = null;
    /**
     * True only while handleMessage is inside switchState; a switch event arriving in that window
     * is refused and the message is marked completed.
     */
    public final AtomicBoolean switchingState = new AtomicBoolean(false);

    /**
     * The injected Lazy fields are filled only by the inject call at the end of the constructor,
     * so they are null earlier in construction.
     */
    @Inject
    public Lazy<DispatcherComponent> dispatcher;
    @Inject
    public Lazy<EventsStorage> analytics;
    @Inject
    public Lazy<EventBus> eventBus;

    public BaseNotifyLogic(LogicStateFactory stateFactory,
                           NotifyLogicData logicData,
                           NotifyApiComponent apiComponent) {
        this.stateFactory = stateFactory;
        this.logicData = logicData;
        apiComponent.inject(this);
    }

    /**
     * Starts the machine from the persisted state by dispatching a switch event to it instead of
     * applying the switch here.
     */
    public final void initialize() {
        DebugLog.info(TAG, "Initialize message %s with state %s",
                logicData.getKey(),
                logicData.getState());

        dispatcher.get().getDispatcher().dispatch(EventFactory.create(
                EventType.NOTIFY_STATE_SWITCH,
                logicData.getKey(),
                logicData.getState()));
    }

    /**
     * Returns false only when a switch event carries another message's key or a delayed message
     * causes no state change; every other path, including failed switches, reports the message as
     * handled.
     */
    public final boolean handleMessage(@NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        final EventType eventType = EventFactory.getType(message, TAG);
        if (eventType == EventType.NOTIFY_STATE_SWITCH) {
            final String id = EventFactory.getParam(message, 0);

            // Param 0 is the message key; a mismatch means the event belongs to another logic
            // instance, so it is logged and left unhandled.
            if (!TextUtils.equals(logicData.getKey(), id)) {
                ErrorLog.error(TAG, "Invalid id for state switch", new RuntimeException());
                return false;
            }

            final NotifyLogicStateEnum newState = EventFactory.getParam(message, 1);

            // Atomically claims the switching flag; if it was already set, a switch is in
            // progress, and this one is dropped after forcing COMPLETED.
            if (!switchingState.compareAndSet(false, true)) {
                markCompleted();
                ErrorLog.error(TAG, "Message already in switching state", new RuntimeException());
            } else {
                try {
                    switchState(newState);
                } catch (StateSwitchValidator.StateInvalidException e) {
                    markCompleted();
                    ErrorLog.error(TAG, e, "Invalid state switching to %s", newState);
                } catch (Exception e) {
                    DebugLog.debug(TAG, e, "Failed to set state %s (%s)",
                            currentState == null ? "null" : currentState.state,
                            logicData.getMessage().getTrackingId());
                    markCompleted();
                    ErrorLog.error(TAG, e, "Failed set state %s", newState);
                    analytics.get().collectEvent(
                            "NotifyMessageErrorType",
                            "InitError",
                            null,
                            logicData.getMessage().getMetadataJson(),
                            1);
                } finally {
                    // Releases the flag; finding it already false means it was cleared mid-switch,
                    // which is treated as a failure too.
                    if (!switchingState.compareAndSet(true, false)) {
                        markCompleted();
                        ErrorLog.error(TAG, "Someone has already switched state to false",
                                new RuntimeException());
                    }
                }
            }

            return true;
        } else if (eventType == EventType.NOTIFY_STATE_DELAYED_MESSAGE) {
            // Param 1 holds the Message copy created in the final branch below.
            final Message msg = EventFactory.getParam(message, 1);
            final EventType type = EventFactory.getType(msg, TAG);
            DebugLog.debug(TAG, "Handle delay message %s", type);

            if (currentState != null) {
                final NotifyLogicStateEnum newState = currentState.onMessage(type, msg);

                // A null answer, or the state it already has, means the state wants no change.
                if (newState != null && newState != currentState.state) {
                    DebugLog.debug(TAG, "An intention has occurred to change " +
                                    "the state to %s from %s for %s (source: handleMessage)",
                            newState, currentState.state, logicData.getKey());

                    dispatcher.get().getDispatcher().dispatch(EventFactory.create(
                            EventType.NOTIFY_STATE_SWITCH,
                            logicData.getKey(),
                            newState));

                    return true;
                }
            }
            return false;
        } else {
            DebugLog.debug(TAG, "Delay message %s", eventType);
            // The incoming Message may be recycled by the looper once handling returns, so its
            // what and obj are copied into a pooled Message before re-dispatch; other fields such
            // as arg1, arg2 and data are not carried over.
            final Message newMsg = Message.obtain();
            newMsg.what = message.what;
            newMsg.obj = message.obj;

            dispatcher.get().getDispatcher().dispatch(EventFactory.create(
                    EventType.NOTIFY_STATE_DELAYED_MESSAGE,
                    logicData.getKey(),
                    newMsg));

            return true;
        }
    }

    /**
     * Validates the step against StateSwitchValidator.transitions, which is keyed by the target
     * state and lists the states allowed to precede it: moving from A to B needs
     * transitions.get(B) to contain A. Throws StateInvalidException when B has no entry or A is
     * absent; no validation happens when there is no current state or its state is null.
     */
    public final void switchState(@NonNull NotifyLogicStateEnum newState)
            throws NotifyGcmMessage.IllegalContentException,
            StateSwitchValidator.StateInvalidException {
        // Re-entering the current state is a no-op, so a repeated switch event has no side
        // effects.
        if (currentState != null && newState == currentState.state) {
            return;
        }

        if (currentState != null) {
            final NotifyLogicStateEnum curState = currentState.state;
            if (curState != null) {
                final EnumSet<NotifyLogicStateEnum> availableStates =
                        (EnumSet<NotifyLogicStateEnum>) StateSwitchValidator.transitions.get(newState);
                if (availableStates == null) {
                    throw new StateSwitchValidator.StateInvalidException(String.format(Locale.US,
                            "Not found state %s in rules", newState
                    ));
                }
                if (!availableStates.contains(curState)) {
                    throw new StateSwitchValidator.StateInvalidException(String.format(Locale.US,
                            "Invalid state switching from %s to %s", curState, newState
                    ));
                }
            }
            // The old state is exited only after validation passes, so a rejected switch leaves it
            // active.
            currentState.exit();
        }

        // Keeps the exited state so nextState below can see where the machine came from.
        final BaseLogicState previous = currentState;
        currentState = stateFactory.getLogicStateFromName(newState, logicData);

        // The new state is persisted before nextState runs, so a chained switch starts from
        // stored data that already matches.
        logicData.setState(newState);

        analytics.get().collectEvent(
                "NotifyMessageStateChanged",
                newState.toString(),
                currentState.buildDebugProps(),
                logicData.getMessage().getMetadataJson(),
                currentState.getEventFlags());

        final NotifyLogicStateEnum previousState = (previous != null) ? previous.state : null;
        DebugLog.debug(TAG, "Switch state for %s from %s to %s",
                logicData.getKey(),
                previousState,
                currentState.state);

        // Computed before listeners are notified, so anything nextState stores is already there
        // when the update event is posted.
        final NotifyLogicStateEnum nextState = currentState.nextState(previousState);

        // Let listeners know that the stored message data has changed
        final BaseLogicState state = currentState;
        if (state.eventBus != null) {
            state.eventBus.get().post(EventFactory.create(
                    EventType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                    state.logicData.getKey()));
        }

        // An answer equal to the previous state means no follow-up; on the very first switch
        // previousState is null, so a null answer also stops here.
        if (nextState == previousState) {
            // State does not have to change
            return;
        }

        DebugLog.debug(TAG, "An intention has occurred to change " +
                        "the state to %s from %s for %s (source: init)",
                nextState, previousState, logicData.getKey());

        // The follow-up is sent as a new switch event rather than applied in this call; a
        // follow-up equal to the new state would end at the early return in switchState.
        dispatcher.get().getDispatcher().dispatch(EventFactory.create(
                EventType.NOTIFY_STATE_SWITCH,
                logicData.getKey(),
                nextState));
    }

    /**
     * Only the stored state becomes COMPLETED; currentState is neither exited nor replaced, and
     * listeners are told through the injected event bus that the message data changed.
     */
    public final void markCompleted() {
        logicData.setState(NotifyLogicStateEnum.COMPLETED);
        eventBus.get().post(EventFactory.create(EventType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                logicData.getKey()));
    }
}
