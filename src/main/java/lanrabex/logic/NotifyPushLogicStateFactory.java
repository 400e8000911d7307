package lanrabex.logic;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Locale;

import javax.inject.Inject;

import lanrabex.actions.StateActionHandler;
import lanrabex.bar.Notifier;
import lanrabex.di.AlarmManager;
import lanrabex.events.EventBus;
import lanrabex.image.ContentDownloader;
import lanrabex.landed.CompletedState;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.push.state.PushInitialState;
import lanrabex.push.state.PushLandedState;
import lanrabex.push.state.PushStateNotified;
import lanrabex.push.state.PushStatePreShow;
import lanrabex.push.state.PushStateWaitingForContent;
import lanrabex.request.MessageExtras;
import lanrabex.state.BaseLogicState;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Builds push states, covering the full flow INITIAL, PRE_SHOW, WAITING_FOR_CONTENT, NOTIFIED,
 * LANDED, COMPLETED.
 */
public final class NotifyPushLogicStateFactory implements LogicStateFactory {
    @Inject
    public Context context;
    @Inject
    public Lazy<EventBus> coreLogicLazy;
    @Inject
    public Lazy<NetworkManager> networkLazy;
    @Inject
    public Lazy<NotifyApiSettings> settingsLazy;
    @Inject
    public Lazy<EventsStorage> channelLazy;
    @Inject
    public Lazy<Notifier> notificationLazy;
    /**
     * Unlike the other factories, this repository is injected directly, not through Lazy.
     */
    @Inject
    public SessionProvider notifyLazy;
    @Inject
    public Lazy<AlarmManager> contentLazy;
    @Inject
    public StateActionHandler dataStorage;
    @Inject
    public MessageExtras notifyQueue;
    @Inject
    public ContentDownloader stateStorage;

    public NotifyPushLogicStateFactory(@NonNull final NotifyApiComponent component) {
        component.inject(this);
    }

    @NonNull
    @Override
    public BaseLogicState getLogicStateFromName(@NonNull final NotifyLogicStateEnum stateType,
                                                @NonNull final NotifyLogicData logicData) {

        // Every state except COMPLETED and LANDED gets the Notifier, so all of them can show or
        // cancel the bar notification.
        switch (stateType) {
            case INITIAL:
                return new PushInitialState(logicData, coreLogicLazy, settingsLazy, channelLazy,
                        notificationLazy, networkLazy);
            case PRE_SHOW:
                return new PushStatePreShow(logicData, coreLogicLazy, settingsLazy, channelLazy,
                        notificationLazy, notifyLazy, context, stateStorage, dataStorage, notifyQueue,
                        networkLazy);
            case WAITING_FOR_CONTENT:
                return new PushStateWaitingForContent(logicData, stateStorage, coreLogicLazy,
                        settingsLazy, channelLazy, notificationLazy, contentLazy, networkLazy);
            case NOTIFIED:
                // NOTIFIED is the one state whose enum value is passed in explicitly.
                return new PushStateNotified(NotifyLogicStateEnum.NOTIFIED, logicData, coreLogicLazy, settingsLazy,
                        channelLazy, notificationLazy, notifyLazy, context, stateStorage, dataStorage, notifyQueue, networkLazy);
            case LANDED:
                return new PushLandedState(logicData, coreLogicLazy, channelLazy, dataStorage, notifyQueue,
                        context, settingsLazy, networkLazy);
            case COMPLETED:
                return new CompletedState(logicData, coreLogicLazy, settingsLazy, networkLazy);
            default:
                // Any other type throws IllegalArgumentException.
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Not supported type %s in NotifyPushLogicStateFactory", stateType));
        }
    }
}
