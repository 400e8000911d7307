/*
 * Holds one state of a notification message's processing logic. Each subclass pairs a
 * NotifyLogicStateEnum value with its own transitions through nextState and onMessage. All
 * subclasses share the message data, event bus, API settings and network manager; apart from the
 * data, these are held as dagger Lazy and resolved on first get(). Shared helpers choose event
 * flags, gather process and network diagnostics, and collect image URLs from the message.
 */
package lanrabex.state;

import android.app.ActivityManager;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanrabex.events.EventBus;
import lanrabex.events.EventType;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Toast;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public abstract class BaseLogicState {
    /**
     * Tag shared by the error and debug logs in buildDebugProps and collectUrls.
     */
    private static final String LOG_TAG = "NotifyLogicState";

    /**
     * Fixed at construction; identifies which state this object implements.
     */
    public final NotifyLogicStateEnum state;
    @NonNull
    public final Lazy<EventBus> eventBus;

    @NonNull
    public final NotifyLogicData logicData;
    /**
     * Only buildDebugProps calls get() on this, so the network manager is resolved only when
     * diagnostics are built.
     */
    @NonNull
    public final Lazy<NetworkManager> lazyNetwork;
    @NonNull
    public final Lazy<NotifyApiSettings> apiSettings;

    public BaseLogicState(NotifyLogicStateEnum state,
                          @NonNull NotifyLogicData logicData,
                          @NonNull Lazy<EventBus> eventBus,
                          @NonNull Lazy<NotifyApiSettings> apiSettings,
                          @NonNull Lazy<NetworkManager> network) {
        this.state = state;
        this.apiSettings = apiSettings;
        this.logicData = logicData;
        this.eventBus = eventBus;
        this.lazyNetwork = network;
    }

    /**
     * Must not return null; throws IllegalContentException when the message content cannot be
     * processed.
     */
    @NonNull
    public abstract NotifyLogicStateEnum nextState(@Nullable NotifyLogicStateEnum origin)
            throws NotifyGcmMessage.IllegalContentException;

    /**
     * Unlike nextState, a null result is allowed here.
     */
    @Nullable
    public abstract NotifyLogicStateEnum onMessage(@NonNull EventType type, @NonNull Message msg)
            throws NotifyGcmMessage.IllegalContentException;

    /**
     * Empty hook that subclasses may override.
     */
    public void onActivated() {
    }

    /**
     * Called by the logic just before it leaves this state; empty by default.
     */
    public void exit() {
    }

    /**
     * The feature switch takes precedence: when it is enabled the result is 5 and the message is
     * never read. Otherwise the result is 5 only if the message asks for immediate events, e.g.
     * switch off and immediate false gives 1.
     */
    public final int getEventFlags() {
        if (apiSettings.get().isFeatureEnabled("notify_restrict_background_optimization")) {
            return 5;
        }

        if (logicData.getMessage().isSendEventsImmediately()) {
            return 5;
        } else {
            return 1;
        }
    }

    /**
     * Any exception is logged with the message metadata and the partly filled map is returned. For
     * example, if the memory query fails, only has_network remains.
     */
    public final HashMap<String, String> buildDebugProps() {
        HashMap<String, String> result = new HashMap<>();

        try {
            result.put("has_network", Boolean.toString(lazyNetwork.get().hasNetwork()));
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();

            // Fills the passed info object in place with this process's importance, reason code,
            // trim level and LRU values.
            ActivityManager.getMyMemoryState(info);

            result.put("pi_importance", String.valueOf(info.importance));
            result.put("pi_importance_reason_code", String.valueOf(info.importanceReasonCode));
            result.put("pi_last_trim", String.valueOf(info.lastTrimLevel));
            result.put("pi_lru", String.valueOf(info.lru));
        } catch (Exception e) {
            ErrorLog.error(LOG_TAG, e, "Error while generate props for %s",
                    logicData.getMessage().getMetadataJson());
        }

        return result;
    }

    /**
     * Toast URLs are added before landing URLs, and empty or null values are skipped. The list is
     * not deduplicated, so the same URL can appear more than once.
     */
    public List<String> collectUrls() throws NotifyGcmMessage.IllegalContentException {
        final NotifyGcmMessage message = logicData.getMessage();
        final List<String> urls = new ArrayList<>();

        // Keyed by landing name; filled from whichever section matches the message type.
        final Map<String, Notification.Landing> landings = new HashMap<>();

        if (message.requireType() == NotifyGcmMessage.MessageType.INAPP) {
            // Null-checked through the get accessor before require is called, so a message of this
            // type with no section adds no landings.
            if (message.getInApp() != null) {
                landings.putAll(message.requireInApp().requireLandingMap());
            }
        }

        if (message.requireType() == NotifyGcmMessage.MessageType.BANNER) {
            if (message.getBanner() != null) {
                landings.putAll(message.requireBanner().requireLandings());
            }
        }

        if (message.requireType() == NotifyGcmMessage.MessageType.NOTIFICATION) {
            if (message.getNotification() != null) {
                NotifyGcmMessage.Notification notification = message.requireNotification();
                landings.putAll(notification.getLandingMap());

                Toast toast = notification.getToast();
                // The big image and the icon-or-big-image value can be equal, in which case both
                // copies are added.
                if (!TextUtils.isEmpty(toast.getBigImageUrl())) {
                    urls.add(toast.getBigImageUrl());
                }

                if (!TextUtils.isEmpty(toast.getIconUrlOrBigImage())) {
                    urls.add(toast.getIconUrlOrBigImage());
                }
            }
        }

        // Each landing has its own try block, so a failure is logged under its key and the
        // remaining landings are still read. Iteration order of the HashMap is unspecified, so
        // landing URLs have no fixed order.
        for (Map.Entry<String, Notification.Landing> landingEntry : landings.entrySet()) {
            try {
                Notification.Landing landing = landingEntry.getValue();
                if (landing == null) {
                    continue;
                }

                Notification.Landing.Activity activity = landing.getActivity();
                if (activity == null) {
                    continue;
                }

                Notification.Landing.Template template = activity.getTemplate();
                if (!TextUtils.isEmpty(template.getImageUrl())) {
                    urls.add(template.getImageUrl());
                }

                if (!TextUtils.isEmpty(template.getDmImageUrl())) {
                    urls.add(template.getDmImageUrl());
                }

                if (!TextUtils.isEmpty(template.getTopImageUrl())) {
                    urls.add(template.getTopImageUrl());
                }
            } catch (Exception e) {
                DebugLog.error(LOG_TAG, e, "Failed get landing urls: %s", landingEntry.getKey());
            }
        }

        return urls;
    }
}
