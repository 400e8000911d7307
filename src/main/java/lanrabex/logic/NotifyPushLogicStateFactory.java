/*
 * Builds a fresh push logic state for a given state name, handing it the stored logic data and the
 * dependencies that state needs. The NotifyApiComponent fills the injected fields in the
 * constructor, before any state can be requested. It covers six names: INITIAL, PRE_SHOW,
 * WAITING_FOR_CONTENT, NOTIFIED, LANDED and COMPLETED, and any other name throws
 * IllegalArgumentException. Every state except LANDED and COMPLETED receives the Lazy Notifier.
 */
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

public final class NotifyPushLogicStateFactory implements LogicStateFactory {
    @Inject
    public Context context;
    @Inject
    public Lazy<EventBus> eventBusLazy;
    @Inject
    public Lazy<NetworkManager> networkLazy;
    @Inject
    public Lazy<NotifyApiSettings> settingsLazy;
    @Inject
    public Lazy<EventsStorage> eventsStorageLazy;
    /**
     * Resolved through Lazy only when a state first calls get(), so whatever Notifier is bound is
     * not created merely by building this factory.
     */
    @Inject
    public Lazy<Notifier> notificationLazy;
    /**
     * Unlike the other factories, this session provider is injected directly, not through Lazy.
     */
    @Inject
    public SessionProvider sessionProvider;
    @Inject
    public Lazy<AlarmManager> alarmManagerLazy;
    @Inject
    public StateActionHandler actionHandler;
    @Inject
    public MessageExtras messageExtras;
    @Inject
    public ContentDownloader contentDownloader;

    public NotifyPushLogicStateFactory(@NonNull final NotifyApiComponent component) {
        component.inject(this);
    }

    @NonNull
    @Override
    public BaseLogicState getLogicStateFromName(@NonNull final NotifyLogicStateEnum stateType,
                                                @NonNull final NotifyLogicData logicData) {

        switch (stateType) {
            case INITIAL:
                return new PushInitialState(logicData, eventBusLazy, settingsLazy, eventsStorageLazy,
                        notificationLazy, networkLazy);
            // PRE_SHOW and NOTIFIED take the widest set of dependencies, including the session
            // provider, context, content downloader, action handler and message extras.
            case PRE_SHOW:
                return new PushStatePreShow(logicData, eventBusLazy, settingsLazy, eventsStorageLazy,
                        notificationLazy, sessionProvider, context, contentDownloader, actionHandler, messageExtras,
                        networkLazy);
            case WAITING_FOR_CONTENT:
                // Only the waiting state gets the alarm manager.
                return new PushStateWaitingForContent(logicData, contentDownloader, eventBusLazy,
                        settingsLazy, eventsStorageLazy, notificationLazy, alarmManagerLazy, networkLazy);
            case NOTIFIED:
                // NOTIFIED is the only state given its own NotifyLogicStateEnum value as an
                // argument.
                return new PushStateNotified(NotifyLogicStateEnum.NOTIFIED, logicData, eventBusLazy, settingsLazy,
                        eventsStorageLazy, notificationLazy, sessionProvider, context, contentDownloader, actionHandler, messageExtras, networkLazy);
            case LANDED:
                // LANDED gets no Notifier or session provider.
                return new PushLandedState(logicData, eventBusLazy, eventsStorageLazy, actionHandler, messageExtras,
                        context, settingsLazy, networkLazy);
            case COMPLETED:
                return new CompletedState(logicData, eventBusLazy, settingsLazy, networkLazy);
            // For example, WAITING_FOR_CONTENT_AND_EVENT, which the banner and in-app factories
            // handle, is rejected here.
            default:
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Not supported type %s in NotifyPushLogicStateFactory", stateType));
        }
    }
}
