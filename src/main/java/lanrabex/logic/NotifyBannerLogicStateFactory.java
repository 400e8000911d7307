/*
 * Builds a fresh banner logic state for a given state name, handing it the stored logic data and
 * the dependencies that state needs. The NotifyApiComponent fills the injected fields in the
 * constructor, so they are set before getLogicStateFromName can run. Only INITIAL,
 * WAITING_FOR_CONTENT_AND_EVENT and LANDED are supported.
 */
package lanrabex.logic;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Locale;

import javax.inject.Inject;

import lanrabex.actions.StateActionHandler;
import lanrabex.events.EventBus;
import lanrabex.image.ContentDownloader;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.request.MessageExtras;
import lanrabex.state.BaseLogicState;
import lanrabex.state2.BannerWaitingState;
import lanrabex.state2.InitialState;
import lanrabex.state2.LandedState;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public final class NotifyBannerLogicStateFactory implements LogicStateFactory {
    @Inject
    public Context context;
    /**
     * Lazy dependencies are passed on unresolved, and each state resolves them with its own get()
     * call.
     */
    @Inject
    public Lazy<EventBus> eventBusLazy;
    @Inject
    public Lazy<NetworkManager> networkLazy;
    @Inject
    public Lazy<NotifyApiSettings> settingsLazy;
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

    public NotifyBannerLogicStateFactory(@NonNull final NotifyApiComponent component) {
        component.inject(this);
    }

    @NonNull
    @Override
    public BaseLogicState getLogicStateFromName(@NonNull final NotifyLogicStateEnum stateType,
                                                @NonNull final NotifyLogicData logicData) {
        switch (stateType) {
            case INITIAL:
                return new InitialState(logicData, eventBusLazy, settingsLazy, networkLazy);
            case WAITING_FOR_CONTENT_AND_EVENT:
                // The waiting state is the only one here given the content downloader.
                return new BannerWaitingState(logicData, eventBusLazy, contentDownloader, settingsLazy, networkLazy);
            case LANDED:
                // The landed state alone gets the context, session, events storage, action handler
                // and message extras.
                return new LandedState(logicData, context, eventBusLazy,
                        sessionLazy, eventsStorageLazy, actionHandler, messageExtras, settingsLazy, networkLazy);
            // Any other name throws, for example COMPLETED, which the in-app and push factories
            // accept.
            default:
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Not supported type %s in NotifyBannerLogicStateFactory", stateType));
        }
    }
}
