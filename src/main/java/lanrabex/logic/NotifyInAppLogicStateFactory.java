/*
 * Builds a fresh in-app logic state for a given state name, handing it the stored logic data and
 * the dependencies that state needs. The NotifyApiComponent fills the injected fields in the
 * constructor, before getLogicStateFromName can be called. INITIAL, WAITING_FOR_CONTENT_AND_EVENT,
 * LANDED and COMPLETED are supported, and any other name throws IllegalArgumentException.
 */
package lanrabex.logic;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Locale;

import javax.inject.Inject;

import lanrabex.actions.StateActionHandler;
import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;
import lanrabex.image.ContentDownloader;
import lanrabex.inapp.state.InAppInitialState;
import lanrabex.inapp.state.InAppLandedState;
import lanrabex.inapp.state.InAppWaitingState;
import lanrabex.landed.CompletedState;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.request.MessageExtras;
import lanrabex.state.BaseLogicState;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public final class NotifyInAppLogicStateFactory implements LogicStateFactory {
    @Inject
    public Context context;
    @Inject
    public Lazy<EventBus> eventBusLazy;
    @Inject
    public Lazy<NetworkManager> networkLazy;
    @Inject
    public Lazy<NotifyApiSettings> settingsLazy;
    @Inject
    public DispatcherComponent dispatcher;
    @Inject
    public Lazy<SessionProvider> sessionLazy;
    @Inject
    public Lazy<EventsStorage> eventsStorageLazy;
    @Inject
    public StateActionHandler actionHandler;
    @Inject
    public ContentDownloader contentDownloader;
    @Inject
    public MessageExtras messageExtras;

    public NotifyInAppLogicStateFactory(@NonNull final NotifyApiComponent component) {
        component.inject(this);
    }

    /**
     * The declared IllegalContentException can only come from the state constructors, because the
     * switch itself throws only IllegalArgumentException.
     */
    @NonNull
    @Override
    public BaseLogicState getLogicStateFromName(@NonNull final NotifyLogicStateEnum stateType,
                                                @NonNull final NotifyLogicData logicData)
            throws NotifyGcmMessage.IllegalContentException {

        // The dispatcher and content downloader are passed only to the waiting state. Lazy
        // dependencies are handed on as they are, so they are resolved only when a state uses them.
        switch (stateType) {
            case INITIAL:
                return new InAppInitialState(logicData, eventBusLazy, settingsLazy, networkLazy);
            case WAITING_FOR_CONTENT_AND_EVENT:
                // Besides the dispatcher and downloader, the waiting state also receives the
                // events storage and session provider, which only it and the landed state get.
                return new InAppWaitingState(logicData, eventBusLazy, dispatcher, eventsStorageLazy,
                        sessionLazy, contentDownloader, settingsLazy, networkLazy);
            case LANDED:
                // The landed state is the only one given the context, action handler and message
                // extras.
                return new InAppLandedState(logicData, context, eventBusLazy,
                        sessionLazy, eventsStorageLazy, actionHandler, messageExtras, settingsLazy, networkLazy);
            case COMPLETED:
                // COMPLETED uses the shared CompletedState, the same class the push factory builds
                // for this name.
                return new CompletedState(logicData, eventBusLazy, settingsLazy, networkLazy);
            // For example, PRE_SHOW, a push-only state, ends here.
            default:
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Not supported type %s in NotifyInAppLogicStateFactory", stateType));
        }
    }
}
