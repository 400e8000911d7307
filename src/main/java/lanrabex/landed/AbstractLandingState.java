/*
 * Turns a notification's landing and action instructions into Android activity launches and
 * analytics events, and returns the logic state that follows. handleLanding picks a branch by
 * landing type. The OPEN_MAIN, WEBLINK, DEEPLINK and DISMISS branches act at once and return
 * COMPLETED, while ACTIVITY and WEBVIEW return LANDED without starting anything. processActions
 * runs callback requests through the injected handler or records named events, in array order.
 * Every recorded event carries the same debug props, message metadata and event flags taken from
 * the base state, through the lazily resolved event storage.
 */
package lanrabex.landed;

import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.COMPLETED;
import static ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum.LANDED;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;

import lanrabex.actions.StateActionHandler;
import lanrabex.events.EventBus;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.request.MessageExtras;
import lanrabex.state.BaseLogicState;
import lanrabex.state.DisplayType;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Base for landing-capable states: a subclass supplies its own state enum, and the collaborators
 * are kept as public final fields so subclasses can reuse them.
 */
public abstract class AbstractLandingState extends BaseLogicState {

    private static final String TAG = "NotifyCommonStateUI";

    @NonNull
    public final StateActionHandler requestExecutor;
    @NonNull
    public final MessageExtras callbackRequestFactory;
    /**
     * Dagger Lazy resolves the storage on the first get() and returns that same instance
     * afterwards, so nothing is built until the first event is recorded.
     */
    @NonNull
    public final Lazy<EventsStorage> eventCollector;
    @NonNull
    public final Context context;

    /**
     * Hands the shared dependencies to BaseLogicState and keeps only the landing-specific ones
     * here.
     */
    public AbstractLandingState(@NonNull final NotifyLogicStateEnum stateEnum,
                                @NonNull final NotifyLogicData logicData,
                                @NonNull final Lazy<EventBus> eventBus,
                                @NonNull final Lazy<EventsStorage> eventCollector,
                                @NonNull final StateActionHandler requestExecutor,
                                @NonNull final MessageExtras callbackRequestFactory,
                                @NonNull final Context context,
                                @NonNull final Lazy<NotifyApiSettings> apiSettings,
                                @NonNull final Lazy<NetworkManager> networkManager) {
        super(stateEnum, logicData, eventBus, apiSettings, networkManager);
        this.eventCollector = eventCollector;
        this.requestExecutor = requestExecutor;
        this.callbackRequestFactory = callbackRequestFactory;
        this.context = context;
    }

    /**
     * An unknown landing type throws IllegalArgumentException. Launch failures in the web and deep
     * link branches are caught, recorded as error events and still end in COMPLETED.
     */
    public final NotifyLogicStateEnum handleLanding(@NonNull final NotifyGcmMessage.Notification.Landing landing, final DisplayType displayType)
            throws NotifyGcmMessage.IllegalContentException {
        switch (landing.getType()) {
            case OPEN_MAIN:
                return this.openMainActivity(displayType);
            case WEBLINK:
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landing.getWebLink().getUrl()));
                    // NEW_TASK is needed because the context may not be an Activity, and Android
                    // refuses to start an activity from a non-Activity context without it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.context.startActivity(intent);

                    // A PushNotification display records NotifyMessageLandingOpened, and any other
                    // display type records NotifyMessageActivityLinkOpened.
                    String event = "NotifyMessageLandingOpened";
                    if (displayType != DisplayType.PushNotification) {
                        event = "NotifyMessageActivityLinkOpened";
                    }
                    this.eventCollector.get()
                            .collectEvent(event, landing.getType(), this.buildDebugProps(), this.logicData.getMessage().getMetadataJson(), this.getEventFlags());
                } catch (Throwable t) {
                    // Any throwable lands here, such as a missing URL, a parse failure or no app
                    // able to handle the link; it is recorded as a WebLinkError instead of being
                    // propagated.
                    DebugLog.error(TAG, "Failed to open web link", t);

                    this.eventCollector.get()
                            .collectEvent("NotifyMessageErrorType", "WebLinkError", this.buildDebugProps(), this.logicData.getMessage().getMetadataJson(), this.getEventFlags());
                }
                return COMPLETED;
            case ACTIVITY:
            case WEBVIEW:
                // These types launch nothing here; LANDED is returned so the caller decides how
                // the landing is shown.
                return LANDED;
            case DISMISS:
                // Dismissal only records an event with value ActivityClose and ends the message.
                this.eventCollector.get()
                        .collectEvent("NotifyMessageDismissed", "ActivityClose", this.buildDebugProps(), this.logicData.getMessage().getMetadataJson(), this.getEventFlags());
                return COMPLETED;
            case DEEPLINK:
                try {
                    final Uri uri = Uri.parse(landing.getDeepLink().getUrl());
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // With flags 0, the query lists every activity that could handle the VIEW
                    // intent. The loop then keeps only those declared in this app's own package.
                    final List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
                    final List<ActivityInfo> activityInfos = new ArrayList<>(resolveInfos.size());
                    for (ResolveInfo resolveInfo : resolveInfos) {
                        final ActivityInfo activityInfo = resolveInfo.activityInfo;
                        if (activityInfo != null && TextUtils.equals(context.getPackageName(), activityInfo.packageName)) {
                            activityInfos.add(activityInfo);
                        }
                    }
                    DebugLog.debug(TAG, "Found activities for deep link: %s\n%s", uri, activityInfos);

                    // Local activities are tried in query order and started explicitly by class.
                    // The first one that starts ends the loop, and a failure moves on to the next
                    // candidate.
                    boolean localActivityLaunched = false;
                    for (ActivityInfo activityInfo : activityInfos) {
                        try {
                            // ActivityInfo.name holds the fully qualified class name, so it can be
                            // loaded directly.
                            final Class clazz = Class.forName(activityInfo.name);

                            final Intent localIntent = new Intent(context, clazz);
                            localIntent.setData(uri);
                            localIntent.setAction(Intent.ACTION_VIEW);
                            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(localIntent);
                            localActivityLaunched = true;
                            DebugLog.debug(TAG, "Local activity %s launched for deep link: %s", activityInfo.name, uri);
                            break;
                        } catch (Throwable t) {
                            DebugLog.error(TAG, "Failed to open deep link with local ", t);
                        }
                    }

                    // fallback
                    if (!localActivityLaunched) {
                        // Reached when no local activity matched or every local start threw. The
                        // implicit intent then lets the system pick any handler, and a failure
                        // here falls to the outer catch as a DeepLinkError.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }

                    // The event is recorded whether the deep link opened locally or through the
                    // fallback.
                    String event = "NotifyMessageLandingOpened";
                    if (displayType != DisplayType.PushNotification) {
                        event = "NotifyMessageActivityLinkOpened";
                    }
                    this.eventCollector.get()
                            .collectEvent(event, landing.getType(), this.buildDebugProps(), this.logicData.getMessage().getMetadataJson(), this.getEventFlags());
                } catch (Throwable t) {
                    DebugLog.error(TAG, "Failed to open deep link", t);
                    // A DeepLinkError is recorded while the method still returns COMPLETED, so the
                    // state flow ends the same way on success or failure.
                    this.eventCollector.get()
                            .collectEvent("NotifyMessageErrorType", "DeepLinkError", this.buildDebugProps(), this.logicData.getMessage().getMetadataJson(), this.getEventFlags());
                }
                return COMPLETED;
            default:
                throw new IllegalArgumentException("Type is not supported: " + landing.getType());
        }
    }

    /**
     * Actions run in array order. A failing CALLBACK is recorded and skipped so later actions
     * still run, but an unknown type throws and leaves the rest unprocessed. An empty array only
     * logs the count of zero.
     */
    public final void processActions(@NonNull final NotifyGcmMessage.Notification.Action[] actions) throws NotifyGcmMessage.IllegalContentException {
        DebugLog.debug(TAG, "Process non visualized actions (count = %d)", actions.length);

        for (NotifyGcmMessage.Notification.Action action : actions) {
            switch (action.getType()) {
                case CALLBACK:
                    try {
                        // The action name becomes the callback request, and the executor runs it
                        // immediately.
                        this.requestExecutor.execute(this.callbackRequestFactory.createCallbackRequest(action.getName()));
                    } catch (Throwable t) {
                        // A request that cannot be built or executed is counted as
                        // ContentFormatError.
                        this.eventCollector.get()
                                .collectEvent("NotifyMessageErrorType", "ContentFormatError", this.buildDebugProps(), this.logicData.getMessage().getMetadataJson(), this.getEventFlags());
                        DebugLog.error(TAG, t, "failed to execute callback url: %s", action.getName());
                    }
                    break;
                case EVENT:
                    // For EVENT actions the name and value pass straight through as the event name
                    // and value.
                    this.eventCollector.get()
                            .collectEvent(action.getName(), action.getValue(), this.buildDebugProps(), this.logicData.getMessage().getMetadataJson(), this.getEventFlags());
                    break;
                default:
                    throw new IllegalArgumentException("Type is not supported: " + action.getType());
            }
        }
    }

    /**
     * Uses the launcher intent of this app's own package, which is null when no launcher activity
     * is declared.
     */
    public final NotifyLogicStateEnum openMainActivity(final DisplayType displayType) {
        boolean success = false;
        try {
            final PackageManager packageManager = this.context.getPackageManager();
            final Intent launchIntent = packageManager.getLaunchIntentForPackage(this.context.getPackageName());
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.context.startActivity(launchIntent);

                String event = "NotifyMessageLandingOpened";
                if (displayType != DisplayType.PushNotification) {
                    event = "NotifyMessageActivityLinkOpened";
                }
                this.eventCollector.get()
                        .collectEvent(event, NotifyGcmMessage.Notification.Landing.LandingType.OPEN_MAIN, this.buildDebugProps(), this.logicData.getMessage().getMetadataJson(), this.getEventFlags());

                // success is set only after both the launch and the event recording finish, so an
                // exception from either one leaves it false.
                success = true;
            } else {
                DebugLog.warn(TAG, "Failed to find main activity");
            }
        } catch (Throwable t) {
            DebugLog.error(TAG, "Failed to start main activity", t);
        }

        if (!success) {
            // Records MainActivityError when there was no launch intent or any step above threw.
            this.eventCollector.get()
                    .collectEvent("NotifyMessageErrorType", "MainActivityError", this.buildDebugProps(), this.logicData.getMessage().getMetadataJson(), this.getEventFlags());
        }
        // The result is COMPLETED in every case, so a failed launch does not change the state
        // flow.
        return COMPLETED;
    }
}
