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

/**
 * Builds in-app states; unlike banners it also handles COMPLETED.
 */
public final class NotifyInAppLogicStateFactory implements LogicStateFactory {
    @Inject
    public Context context;
    @Inject
    public Lazy<EventBus> coreLogicLazy;
    @Inject
    public Lazy<NetworkManager> networkLazy;
    @Inject
    public Lazy<NotifyApiSettings> settingsLazy;
    @Inject
    public DispatcherComponent contentStorage;
    @Inject
    public Lazy<SessionProvider> notifyLazy;
    @Inject
    public Lazy<EventsStorage> channelLazy;
    @Inject
    public StateActionHandler dataStorage;
    @Inject
    public ContentDownloader stateStorage;
    @Inject
    public MessageExtras notifyQueue;

    /**
     * Injection in the constructor fills all fields before first use.
     */
    public NotifyInAppLogicStateFactory(@NonNull final NotifyApiComponent component) {
        component.inject(this);
    }

    @NonNull
    @Override
    public BaseLogicState getLogicStateFromName(@NonNull final NotifyLogicStateEnum stateType,
                                                @NonNull final NotifyLogicData logicData)
            throws NotifyGcmMessage.IllegalContentException {

        // The content store is passed only to the waiting state. Lazy dependencies are handed on
        // as they are, so they are resolved only when a state uses them.
        switch (stateType) {
            case INITIAL:
                return new InAppInitialState(logicData, coreLogicLazy, settingsLazy, networkLazy);
            case WAITING_FOR_CONTENT_AND_EVENT:
                return new InAppWaitingState(logicData, coreLogicLazy, contentStorage, channelLazy,
                        notifyLazy, stateStorage, settingsLazy, networkLazy);
            case LANDED:
                return new InAppLandedState(logicData, context, coreLogicLazy,
                        notifyLazy, channelLazy, dataStorage, notifyQueue, settingsLazy, networkLazy);
            case COMPLETED:
                return new CompletedState(logicData, coreLogicLazy, settingsLazy, networkLazy);
            default:
                // An unsupported type throws IllegalArgumentException, not the declared
                // IllegalContentException.
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Not supported type %s in NotifyInAppLogicStateFactory", stateType));
        }
    }
}
