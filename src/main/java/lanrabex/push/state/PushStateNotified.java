/*
 * Shows a push message as a system notification and turns what the user does with it into state
 * changes, actions and analytics events. nextState looks at the state it was entered from and
 * either restores the notification or shows it directly. showToast and showNotification check
 * content readiness, the required app state and how long the app has been in it, and the server
 * TTL, then hand a ContentNotification to the Notifier. onMessage maps open, dismiss, button and
 * blocked-by-user events onto landing handling and configured actions. A null result from the show
 * path means the notification was posted; PushStatePreShow reuses this path with its own content
 * check.
 */
package lanrabex.push.state;

import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.COMPLETED;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.INITIAL;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.LANDED;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.NOTIFIED;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.PRE_SHOW;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.WAITING_FOR_CONTENT;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.actions.StateActionHandler;
import lanrabex.bar.Notifier;
import lanrabex.content.ContentNotification;
import lanrabex.logic2.InAppGateHelper;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.image.ContentDownloader;
import lanrabex.landed.AbstractLandingState;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.notifyapi.AppSession;
import lanrabex.provider.Availability;
import lanrabex.request.MessageExtras;
import lanrabex.state.DisplayType;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.IllegalContentException;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Not final, so PushStatePreShow can override nextState, onMessage and isContentReady and still
 * reuse the show and action handling below.
 */
public class PushStateNotified extends AbstractLandingState {

    public final ContentDownloader contentDownloader;
    public final Lazy<Notifier> notificationManager;
    public final Lazy<EventsStorage> eventTracker;

    public final SessionProvider sessionHolder;
    public final Context context;

    public final InAppGateHelper gateHelper;

    public final NotifyPushLogicData pushData;

    public PushStateNotified(final NotifyLogicStateEnum stateType,
                             final NotifyLogicData logicData,
                             Lazy<EventBus> eventBus,
                             Lazy<NotifyApiSettings> apiSettings,
                             Lazy<EventsStorage> eventTracker,
                             Lazy<Notifier> notificationManager,
                             SessionProvider sessionHolder,
                             Context context,
                             ContentDownloader contentDownloader,
                             StateActionHandler actionHandler,
                             MessageExtras messageExtras,
                             Lazy<NetworkManager> networkManager) {
        super(stateType, logicData, eventBus, eventTracker, actionHandler, messageExtras, context, apiSettings, networkManager);

        this.sessionHolder = sessionHolder;
        this.context = context;
        this.contentDownloader = contentDownloader;
        this.notificationManager = notificationManager;
        this.eventTracker = eventTracker;

        // The cast throws ClassCastException if logicData is not push data; pushData holds the
        // shown and content-timeout flags read in showNotification and isContentReady.
        pushData = (NotifyPushLogicData) logicData;

        // Built over the same logic data and settings as this state; its checkExpired is consulted
        // first in nextState and on open, so an expired message completes instead of being shown
        // or opened.
        gateHelper = new InAppGateHelper(logicData, apiSettings, eventTracker, notificationManager, this);
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum nextState(@Nullable NotifyLogicStateEnum prevStateType) throws IllegalContentException {
        // Expiry wins over every entry route, including a restore.
        if (gateHelper.checkExpired()) {
            return COMPLETED;
        }

        NotifyLogicStateEnum nextState = null;
        // With no previous state the restore path runs with activity false; after LANDED it runs
        // with activity true. From WAITING_FOR_CONTENT or PRE_SHOW the content has just arrived,
        // so the notification is shown without the restore flag check. Any other previous state is
        // logged as an error and completes.
        if (prevStateType == null) {
            nextState = restoreToast(false);
        } else if (prevStateType == LANDED) {
            nextState = restoreToast(true);
        } else if (prevStateType == WAITING_FOR_CONTENT || prevStateType == PRE_SHOW) {
            nextState = showToast();
        } else {
            ErrorLog.error("NotifyPushStateNotified", new RuntimeException(), "Incorrect prev state %s", prevStateType.name());
            return COMPLETED;
        }

        // The show methods return null once the notification is posted, so staying in NOTIFIED is
        // the default; a non-null result such as COMPLETED or INITIAL is passed through unchanged.
        return nextState != null ? nextState : NOTIFIED;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum onMessage(@NonNull EventType eventType, @NonNull Message message) throws IllegalContentException {
        // Each user action cancels the posted notification by message key first, so it goes away
        // whatever the outcome. Malformed content surfaces as a checked IllegalContentException,
        // which is rethrown unchecked as IllegalArgumentException.
        try {
            switch (eventType) {
                case NOTIFY_MANAGER_OPEN_ACTION:
                    notificationManager.get().cancel(logicData.getKey());
                    // Expiry is checked after cancelling, so an expired message still loses its
                    // notification but opens no landing.
                    if (gateHelper.checkExpired()) {
                        return COMPLETED;
                    }

                    NotifyGcmMessage.Notification messageNotification = logicData.getMessage().requireNotification();
                    NotifyGcmMessage.Notification.Toast toast = messageNotification.getToast();
                    NotifyLogicStateEnum newState = handleLanding(
                            toast.resolveLanding(messageNotification.getLandingMap()), DisplayType.PushNotification);

                    // Open actions run only when the landing leads to a state other than the
                    // stored one, so they do not run for an open that leaves the state as it is.
                    if (newState != logicData.getState()) {
                        processActions(toast.getOpenActions());
                    }

                    return newState;
                case NOTIFY_MANAGER_DISMISS_ACTION:
                    notificationManager.get().cancel(logicData.getKey());
                    handleDismiss();
                    return COMPLETED;
                case NOTIFY_MANAGER_BUTTON_ACTION:
                    // The argument bundle carries the tapped button's position under button_index.
                    Bundle bundle = EventFactory.getArgument(message);

                    notificationManager.get().cancel(logicData.getKey());
                    return handleButton(bundle);
                case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                    // Nothing is cancelled here; the block is only reported and the message
                    // finished.
                    eventTracker.get().collectEvent("PushStatus",
                            "BlockedByUser",
                            buildDebugProps(),
                            logicData.getMessage().getMetadataJson(),
                            getEventFlags());
                    return COMPLETED;
            }
        } catch (IllegalContentException ex) {
            throw new IllegalArgumentException(ex);
        }

        // Event types not handled in the switch fall out of it and keep the state at NOTIFIED.
        return NOTIFIED;
    }

    @Nullable
    public final NotifyLogicStateEnum restoreToast(boolean activity) throws IllegalContentException {
        // With notify_keep_toast off, a message that would need restoring is dropped by completing
        // it.
        if (!apiSettings.get().isFeatureEnabled("notify_keep_toast")) {
            DebugLog.info("NotifyPushStateNotified", "Toast restore is disabled (drop notification)");
            return COMPLETED;
        }

        DebugLog.debug("NotifyPushStateNotified", "Try restore toast notification (toast: %s)", activity);

        // Logged as Activity when re-entered from LANDED and as Toast otherwise, then the same
        // show path as showToast is used.
        eventTracker.get().collectEvent("NotifyMessageRestoreStarted",
                activity ? "Activity" : "Toast",
                buildDebugProps(),
                logicData.getMessage().getMetadataJson(),
                getEventFlags());

        return showToast();
    }

    @Nullable
    public final NotifyLogicStateEnum showToast() {
        NotifyLogicStateEnum newState = null;
        // Catches every Throwable from building or posting, runtime errors included, and turns it
        // into a ToastBuildError event and COMPLETED, so a broken message ends here instead of the
        // error propagating. Returns null on success.
        try {
            newState = showNotification();
        } catch (Throwable t) {
            DebugLog.info("NotifyPushStateNotified", t, "Error while build toast %s", logicData.getKey());

            eventTracker.get().collectEvent("NotifyMessageErrorType",
                    "ToastBuildError",
                    buildDebugProps(),
                    logicData.getMessage().getMetadataJson(),
                    getEventFlags());
            newState = COMPLETED;
        }

        return newState;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isContentReady() throws IllegalContentException {
        // a null batch means all required files are already downloaded
        final String activeDownloadBatch = contentDownloader.downloadBatch(collectUrls());
        return activeDownloadBatch == null
                || pushData.isContentTimeoutExpired();
    }

    @NonNull
    public final NotifyLogicStateEnum handleButton(@NonNull Bundle bundle) throws IllegalContentException {
        NotifyGcmMessage.Notification messageNotification = logicData.getMessage().requireNotification();
        NotifyGcmMessage.Notification.Toast toast = messageNotification.getToast();
        // A missing index reads as -1. Any index outside the toast's buttons keeps the current
        // state and runs no actions: with two buttons, index 2 or -1 returns getState().
        int buttonIndex = bundle.getInt("button_index", -1);
        if (buttonIndex < 0 || buttonIndex >= toast.getButtons().length) {
            return logicData.getState();
        }

        NotifyGcmMessage.Notification.Button button = toast.getButtons()[buttonIndex];
        // The chosen button resolves its own landing against the message's landing map. Its
        // actions run only if that landing changes the state.
        NotifyLogicStateEnum newState = handleLanding(
                button.resolveLanding(messageNotification.getLandingMap()), DisplayType.PushNotification);

        if (newState != logicData.getState()) {
            processActions(button.getActions());
        }

        return newState;
    }

    public final void handleDismiss() throws IllegalContentException {
        eventTracker.get().collectEvent("NotifyMessageDismissed",
                "Toast",
                buildDebugProps(),
                logicData.getMessage().getMetadataJson(),
                getEventFlags());

        // onMessage cancels the notification before this call and returns COMPLETED after it.
        processActions(logicData.getMessage().requireNotification().getToast().getDismissActions());
    }

    @Nullable
    public final NotifyLogicStateEnum showNotification() throws IllegalContentException {
        // Checks run in order: content, then required app state, then time in that state, then
        // TTL. The first failing check logs an event and returns a non-null state.
        if (!isContentReady()) {
            DebugLog.info("NotifyPushStateNotified", "No content found to restore notification %s", logicData.getKey());

            // With notify_restore_content off, missing content is logged as ContentCacheError and
            // completes. Otherwise the message goes back to INITIAL.
            if (!apiSettings.get().isFeatureEnabled("notify_restore_content")) {
                eventTracker.get().collectEvent("NotifyMessageErrorType", "ContentCacheError",
                        buildDebugProps(), logicData.getMessage().getMetadataJson(), getEventFlags());

                return COMPLETED;
            }

            eventTracker.get().collectEvent("NotifyMessageRestoreStarted", "Content",
                    buildDebugProps(), logicData.getMessage().getMetadataJson(), getEventFlags());
            return INITIAL;
        }

        AppSession appSession = sessionHolder.getSession();
        NotifyGcmMessage.Notification messageNotification = logicData.getMessage().requireNotification();
        NotifyGcmMessage.AppStateCondition requiredAppState = messageNotification.getRequiredApplicationState();
        DebugLog.debug("NotifyPushStateNotified", "App state is foreground: %s, required state: %s", appSession.foreground, requiredAppState);

        Availability checkResult = Availability.OK;
        // Example: BACKGROUND required while the session is in the foreground gives
        // REQUIRED_BACKGROUND. A condition not listed here gives UNKNOWN. Either one rejects the
        // message below.
        switch (requiredAppState) {
            case BACKGROUND:
                if (appSession.foreground) {
                    checkResult = Availability.REQUIRED_BACKGROUND;
                }
                break;
            case FOREGROUND:
                if (!appSession.foreground) {
                    checkResult = Availability.REQUIRED_FOREGROUND;
                }
                break;
            case ANY:
                break;
            default:
                checkResult = Availability.UNKNOWN;
                break;
        }

        // the state time is only checked for a required background or foreground state
        if (checkResult == Availability.OK && requiredAppState != NotifyGcmMessage.AppStateCondition.ANY) {
            Long minStateTime = messageNotification.getMinApplicationStateTime();
            DebugLog.debug("NotifyPushStateNotified", "App state time: %d, required state time: %d", appSession.getDurationMillis(), minStateTime);

            // The minimum is exclusive: with minStateTime 5000, a session of exactly 5000 ms is
            // still rejected as BACKGROUND_TIME_INVALID or FOREGROUND_TIME_INVALID. A null minimum
            // skips the check.
            if (minStateTime != null && appSession.getDurationMillis() <= minStateTime) {
                checkResult = requiredAppState == NotifyGcmMessage.AppStateCondition.BACKGROUND ? Availability.BACKGROUND_TIME_INVALID : Availability.FOREGROUND_TIME_INVALID;
            }
        }

        // Any rejection completes the message, with the Availability name as the
        // NotifyMessageRejected event label.
        if (checkResult != Availability.OK) {
            eventTracker.get().collectEvent("NotifyMessageRejected", checkResult.toString(),
                    buildDebugProps(), logicData.getMessage().getMetadataJson(),
                    getEventFlags());
            return COMPLETED;
        }

        NotifyGcmMessage gateMessage = gateHelper.pushLogicData.getMessage();
        // TTL is checked only when the message carries one. It counts as expired when
        // validateServerTTL rejects the issue time and TTL pair.
        boolean ttlExpired = gateMessage.getTtl() != null
                && !gateHelper.apiSettings.get().validateServerTTL(gateMessage.getIssueTime(), gateMessage.getTtl());

        // a message past its server TTL may be shown silently
        boolean silentMode = false;
        if (ttlExpired) {
            try {
                // isShowExpired only decides silence; the notification is posted below either way.
                // Content without a notification part leaves silentMode false.
                silentMode = gateHelper.pushLogicData.getMessage().requireNotification().isShowExpired();
            } catch (IllegalContentException e) {
                DebugLog.info("NotifyPushStateBase", e, "Notification %s not contains notification information",
                        gateHelper.pushLogicData.getKey());
                silentMode = false;
            }
        }

        // A message already marked as shown is also posted with the silent flag set, as is an
        // expired one that allows silent showing.
        notificationManager.get().show(
                new ContentNotification(context, contentDownloader, logicData.getMessage(),
                        silentMode
                                || pushData.isShown()));
        // Marked after posting, so any later show of this message takes the silent path. Returning
        // null tells nextState the notification is up.
        pushData.markShown();
        return null;
    }

}
