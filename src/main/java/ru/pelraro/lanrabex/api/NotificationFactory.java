package ru.pelraro.lanrabex.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.internal.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lanrabex.core.InstanceIdUtils;
import lanrabex.core.KeyValueStore;
import lanrabex.core.SettingsStore;
import lanrabex.di.AppComponent;
import lanrabex.events.EventType;
import lanrabex.notifyapi.ActivityTrackingModule;
import lanrabex.notifyapi.AppConfig;
import lanrabex.notifyapi.DaggerNotifyApiComponent;
import lanrabex.notifyapi.LanrabexMessageHandler;
import lanrabex.push.PushMessageUtils;
import lanrabex.support.AlarmType;
import lanrabex.support.DebugLog;
import lanrabex.support.InstallReferrerFlags;

import ru.pelraro.lanrabex.service.IdException;
import ru.pelraro.notify.core.api.ApiInjectionTarget;
import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.pelraro.notify.core.api.NetworkSyncInterceptor;
import ru.pelraro.notify.core.api.NetworkSyncMode;
import ru.pelraro.notify.core.api.NotifyApiConfig;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.api.NotifyPushListener;
import ru.pelraro.notify.core.api.UncaughtExceptionListener;
import ru.pelraro.notify.core.utils.IntentProcessWorker;
import ru.pelraro.notify.core.utils.LogReceiver;

/**
 * Enter point for Lanrabex platform.
 */
@SuppressWarnings("unused")
public class NotificationFactory {

    /**
     * Set once by initialize(). Because of compareAndSet, repeated or concurrent initialize calls
     * do nothing. This class never sets it back to false.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Built lazily under the NotifyFacade.class lock by get() and ensureComponent(). It is
     * volatile so that the unlocked null test sees a fully built component.
     */
    public static volatile DaggerNotifyApiComponent component;

    /**
     * Calling this before initialize() logs a warning and queues initialization, but the component
     * is still built here right away.
     */
    public static NotificationApi get(@NonNull final Context context) {
        checkInitialized(context);
        if (component == null) {
            // Uses the same monitor as ensureComponent, so only one component is ever assigned.
            synchronized (NotifyFacade.class) {
                if (component == null) {
                    AppComponent appComponent = NotifyFacade.getComponent(context);
                    NotifyModule module = NotifyFacade.getModule();
                    // Fails fast with an exception if the facade has no app component or module
                    // yet.
                    AppComponent checkedComponent = Preconditions.checkNotNull(appComponent);
                    NotifyModule checkedModule = Preconditions.checkNotNull(module);
                    if (checkedModule == null) {
                        checkedModule = new NotifyModule();
                    }
                    Preconditions.checkBuilderRequirement(checkedComponent, AppComponent.class);
                    component = new DaggerNotifyApiComponent(checkedModule, checkedComponent);
                }
            }
        }
        return component.get();
    }

    /**
     * Initializes library. Initialization tasks are queued for later execution.
     */
    public static void initialize(@NonNull final Context context) {
        // Only the first caller gets past this point. Later calls return without queuing the tasks
        // again.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        DebugLog.info("NotificationFactory", "Initialize Notify");
        // Nothing runs here. The three tasks are only queued, in this order: component, message
        // handler, activity callbacks.
        NotifyFacade.pendingTasks.add(() -> ensureComponent(context));
        NotifyFacade.pendingTasks.add(() -> PlatformInternalFactory.register(new LanrabexMessageHandler()));
        NotifyFacade.pendingTasks.add(() -> new ActivityTrackingModule(context)
                .registerCallbacks());
    }

    /**
     * Asynchronous analog for {@link #initialize(Context)}.
     */
    public static void bootstrap(@NonNull final Context context) {
        // Unlike initialize(), this does not set the initialized flag.
        NotifyFacade.initAsync(context);
    }

    /**
     * Enable debug logs.
     */
    public static void enableDebugMode() {
        NotifyModule module = NotifyFacade.getModule();
        DebugLog.info("NotifyCore", "Debug logs are enabled");
        module.contextHolder.started = true;
        // Debug mode also installs a main-thread Handler in the config. Each config change in this
        // class is followed by onConfigChanged.
        module.contextHolder.handler = new Handler(Looper.getMainLooper());
        NotifyFacade.onConfigChanged();
    }

    /**
     * Enable crash reports in application
     */
    public static void enableCrashMode() {
        NotifyModule module = NotifyFacade.getModule();
        DebugLog.info("NotifyCore", "Crashes are enabled");
        module.contextHolder.debugMode = true;
        NotifyFacade.onConfigChanged();
    }

    /**
     * Shortcut for enable developer features. Functionally equals to:
     * <blockquote><pre>
     * NotificationFactory.setNotifyApiConfig(NotifyApiConfig.developerConfig());
     * </pre></blockquote>
     */
    @Deprecated
    public static void enableDeveloperMode() {
        NotifyModule module = NotifyFacade.getModule();
        NotifyApiConfig config = NotifyApiConfig.developerConfig();
        // Replaces the whole apiConfig, including one set earlier by setNotifyApiConfig.
        module.contextHolder.apiConfig = config;
        NotifyFacade.onConfigChanged();
    }

    /**
     * Enable custom lanrabex behavior, described in {@link NotifyApiConfig}
     */
    public static void setNotifyApiConfig(@NonNull final NotifyApiConfig config) {
        NotifyFacade.getModule().contextHolder.apiConfig = config;
        NotifyFacade.onConfigChanged();
    }

    /**
     * Set custom debug parameter in application.
     *
     * @param key key of debug parameter, "instance_id" will be ignored
     * @param value object represent value of custom parameter, {@code null} or empty string for remove
     */
    public static void setDebugParam(@NonNull final String key, @Nullable final Object value) {
        NotifyModule module = NotifyFacade.getModule();
        KeyValueStore store;
        // 'instance_id' cannot be written here, and nothing is written when the config has no
        // storage.
        if (!"instance_id".equals(key) && (store = module.contextHolder.getStorage()) != null) {
            // Integer and Long keep their types, and any other non-String is stored as its
            // toString(). A non-empty String is stored as a long when it parses, e.g. "42" becomes
            // 42L while "4x" stays a string. null or "" removes the key.
            if (value != null) {
                if (value instanceof Integer) {
                    store.putValue(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    store.putValue(key, ((Long) value).longValue());
                } else if (!(value instanceof String)) {
                    store.putValue(key, value.toString());
                } else if (!TextUtils.isEmpty((CharSequence) value)) {
                    // numeric strings are stored as long values
                    try {
                        store.putValue(key, Long.parseLong((String) value));
                    } catch (NumberFormatException e) {
                        store.putValue(key, (String) value);
                    }
                } else {
                    store.removeValue(key);
                }
            } else {
                store.removeValue(key);
            }
            // Commits once per call, also after a removal.
            store.commit();
        }
    }

    /**
     * Get value of custom debug parameter or null if not exist.
     *
     * @param key key of debug parameter
     * @return value of parameter or null
     */
    public static Object getDebugParam(@NonNull final String key) {
        NotifyModule module = NotifyFacade.getModule();
        KeyValueStore store = module.contextHolder.getStorage();
        // Without storage the result is null, even for 'instance_id'.
        if (store == null) {
            return null;
        }
        Context appContext;
        // 'instance_id' is computed from the app key of a freshly loaded AppConfig, not read from
        // storage. If the config has no context, the key falls through to the store lookup.
        if ("instance_id".equals(key) && (appContext = module.contextHolder.context) != null) {
            AppConfig appConfig = new AppConfig(module.contextHolder.context);
            appConfig.load();
            return InstanceIdUtils.getInstanceId(appContext, appConfig.appKey);
        }
        // Relies on getStorage() returning a SettingsStore; any other KeyValueStore would throw
        // ClassCastException.
        return ((SettingsStore) store).getValue(key);
    }

    /**
     * Set logReceiver callback
     *
     * @param logReceiver logReceiver callback
     */
    public static void setLogReceiver(@NonNull final LogReceiver logReceiver) {
        NotifyFacade.getModule();
        DebugLog.logReceiver = logReceiver;
    }

    /**
     * Sets custom uncaught exceptions listener.
     *
     * @param listener listener
     */
    @SuppressWarnings("unused")
    public static void setUncaughtExceptionListener(@NonNull final UncaughtExceptionListener listener) {
        NotifyFacade.getModule().uncaughtListener = listener;
    }

    /**
     * Sets custom push handler.
     *
     * @param pushListener push listener
     */
    @SuppressWarnings("unused")
    public static void setPushListener(@NonNull final NotifyPushListener pushListener) {
        NotifyFacade.getModule().pushListener = pushListener;
    }

    /**
     * Sets list of additional platform managers
     *
     * @param platformManager platform manager implementation
     */
    @SuppressWarnings("unused")
    public static void setPlatformManagers(@NonNull PlatformManager... platformManager) {
        // Arrays.asList wraps the varargs array as a fixed-size list. A call with no arguments
        // stores an empty list.
        NotifyFacade.getModule().managers = Arrays.asList(platformManager);
    }

    /**
     * Set NetworkSyncMode that should be applied to network requests of Lanrabex library.
     *
     * @param mode new mode that should be applied to all requests
     */
    public static void setNetworkSyncMode(NetworkSyncMode mode) {
        NotifyFacade.getModule().settings.networkSyncMode = mode;
        NotifyFacade.onConfigChanged();
    }

    /**
     * Set BackgroundAwakeMode that should be applied to network tasks of Lanrabex library.
     *
     * @param mode new mode that should be applied to all tasks
     */
    public static void setBackgroundAwakeMode(BackgroundAwakeMode mode) {
        NotifyFacade.getModule().settings.backgroundAwakeMode = mode;
        NotifyFacade.onConfigChanged();
    }

    /**
     * Set NetworkSyncInterceptor that should be applied to network tasks of Lanrabex library.
     *
     * @param interceptor new interceptor that should be applied to all tasks
     */
    public static void setNetworkSyncInterceptor(@NonNull NetworkSyncInterceptor interceptor) {
        NotifyFacade.getModule().settings.syncInterceptor = interceptor;
    }

    /**
     * Check message is send from Lanrabex
     *
     * @param context application context
     * @param from sender
     * @param messageData data
     *
     * @return true if it's Lanrabex message
     */
    public static boolean isLanrabexPushMessage(@NonNull final Context context,
                                                 @Nullable final String from,
                                                 @NonNull final Map<String, String> messageData) {
        NotifyModule module = NotifyFacade.moduleInstance;
        // The result depends only on messageData; context and from are not consulted.
        return PushMessageUtils.isLanrabexMessage(messageData);
    }

    /**
     * @param context Deprecated
     * @param from Deprecated
     * @param messageData Deprecated
     * @return Deprecated
     * @deprecated {@link #isLanrabexPushMessage(Context, String, Map)}
     */
    @Deprecated
    public static boolean isLanrabexGcmMessage(@NonNull final Context context,
                                                @NonNull final String from,
                                                @NonNull final Map<String, String> messageData) {
        return isLanrabexPushMessage(context, from, messageData);
    }

    /**
     * Check message is send from Lanrabex
     *
     * @param context Application context
     * @param from sender
     * @param messageBundle data as Bundle
     *
     * @return true if it's Lanrabex message
     */
    public static boolean isLanrabexPushMessage(@NonNull final Context context,
                                                 @NonNull final String from,
                                                 @NonNull final Bundle messageBundle) {
        NotifyModule module = NotifyFacade.moduleInstance;
        HashMap<String, String> messageData = new HashMap<>();
        // Bundle values are read with getString, so a non-String value becomes null in the map.
        for (String key : messageBundle.keySet()) {
            messageData.put(key, messageBundle.getString(key));
        }
        return PushMessageUtils.isLanrabexMessage(messageData);
    }

    /**
     * @param context Deprecated
     * @param from Deprecated
     * @param messageBundle Deprecated
     * @return Deprecated
     * @deprecated {@link #isLanrabexPushMessage(Context, String, Bundle)}
     */
    @Deprecated
    public static boolean isLanrabexGcmMessage(@NonNull final Context context,
                                                @NonNull final String from,
                                                @NonNull final Bundle messageBundle) {
        return isLanrabexPushMessage(context, from, messageBundle);
    }

    /**
     * @param context Deprecated
     * @param from Deprecated
     * @param messageData Deprecated
     * @deprecated {@link #deliverPushMessageIntent(Context, String, Map)}
     */
    @Deprecated
    public static void deliverGcmMessageIntent(@NonNull final Context context,
                                               @NonNull final String from,
                                               @NonNull final Map<String, String> messageData) {
        deliverPushMessageIntent(context, from, messageData);
    }

    /**
     * Manual deliver push message to lanrabex
     *
     * @param context application context
     * @param from sender
     * @param messageData data
     */
    public static void deliverPushMessageIntent(@NonNull final Context context,
                                                @Nullable final String from,
                                                @NonNull final Map<String, String> messageData) {
        // If initialize() was not called, this only queues initialization and then still delivers
        // the push.
        checkInitialized(context);
        // A failure while recording the event is logged and swallowed, so handlePush always runs.
        try {
            get(context).collectEvent("PushReceivedUnknown", from);
        } catch (Exception e) {
            DebugLog.error("NotificationFactory", e,
                    "Error while send event about deliver message intent");
        }
        NotifyFacade.handlePush(context, messageData);
    }

    /**
     * @param context Deprecated
     * @param from Deprecated
     * @param messageBundle Deprecated
     * @deprecated {@link #deliverPushMessageIntent(Context, String, Bundle)}
     */
    @Deprecated
    public static void deliverGcmMessageIntent(@NonNull final Context context,
                                               @NonNull final String from,
                                               @NonNull final Bundle messageBundle) {
        deliverPushMessageIntent(context, from, messageBundle);
    }

    /**
     * Manual deliver push message to lanrabex
     *
     * @param context application context
     * @param from sender
     * @param messageBundle data as Bundle
     */
    public static void deliverPushMessageIntent(@NonNull final Context context,
                                                @Nullable final String from,
                                                @NonNull final Bundle messageBundle) {
        checkInitialized(context);
        try {
            final NotificationApi notifyApi = get(context);
            // A null sender is reported as an empty string.
            notifyApi.collectEvent("PushReceivedUnknown", from != null ? from : "");
        } catch (Exception e) {
            DebugLog.error("NotificationFactory", e, "Error while send event about deliver message intent");
        }
        NotifyModule module = NotifyFacade.moduleInstance;
        HashMap<String, String> messageData = new HashMap<>();
        for (String key : messageBundle.keySet()) {
            messageData.put(key, messageBundle.getString(key));
        }
        NotifyFacade.handlePush(context, messageData);
    }

    /**
     * Refresh library push token
     *
     * @param context application context
     */
    public static void refreshPushToken(@NonNull final Context context) {
        checkInitialized(context);
        // The refresh is enqueued only when NotifyFacade reports the library as installed;
        // otherwise the call does nothing.
        if (NotifyFacade.isInstalled(context)) {
            boolean referrerEnabled = InstallReferrerFlags.enabled;
            IntentProcessWorker.enqueueAction(context, EventType.GCM_REFRESH_TOKEN.name(),
                    Collections.singletonMap("gcm_token_check_type", AlarmType.ONCE.name()));
        }
    }

    /**
     * @param context Deprecated
     * @deprecated {@link #refreshPushToken(Context)}
     */
    @Deprecated
    public static void refreshGcmToken(@NonNull Context context) {
        refreshPushToken(context);
    }

    /**
     * Delete library push token
     *
     * @param context application context
     */
    public static void deletePushToken(@NonNull Context context) {
        checkInitialized(context);
        // An IdException is printed and swallowed, so callers get no failure signal.
        try {
            NotifyFacade.getModule().getPlatformManager().deleteToken(context);
        } catch (IdException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return name of platform manager
     */
    @NonNull
    public static String getPlatformName() {
        String name;
        try {
            // Any exception from the platform manager yields "unknown" instead of propagating.
            name = NotifyFacade.getModule().getPlatformManager().getName();
        } catch (Exception e) {
            e.printStackTrace();
            name = "unknown";
        }
        return name;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean checkInitialized(@NonNull final Context context) {
        // Returns false on any call made before initialize(), after starting initialization. true
        // means initialize() had already run.
        if (!initialized.get()) {
            initialize(context);
            DebugLog.warning("NotificationFactory", "Lanrabex must be initialized with initialize() method before this call");
            return false;
        }
        return true;
    }

    /**
     * Reset lanrabex state.
     *
     * @param context application context
     */
    @SuppressWarnings("unused")
    public static void reset(@NonNull final Context context) {
        // A first call here only starts initialization and skips the reset.
        if (checkInitialized(context)) {
            NotifyFacade.getComponent(context).get().reset();
        }
    }

    /**
     * Inject lanrabex API components
     *
     * @param target configurator
     */
    @SuppressWarnings({"UnusedReturnValue", "unused"})
    public static void injectApi(@NonNull final ApiInjectionTarget target) {
        component.inject(target);
    }

    /**
     * Get API host environment for current build.
     *
     * @return Api host server
     */
    @SuppressWarnings("unused")
    public static String getApiHost() {
        return NotifyFacade.getModule().contextHolder.apiConfig.getApiHost();
    }

    /**
     * Get library version for logs
     *
     * @return Library version
     */
    @SuppressWarnings("unused")
    public static String getPrintableVersion() {
        // Locale.US keeps the %d output in ASCII digits whatever the device locale.
        return String.format(Locale.US, "Host: %s\n VersionName: %s\n VersionCode: %d\n Debug: %s",
                getApiHost(), "0.2.20", 2020, Boolean.FALSE);
    }

    /**
     * Creates the API component once and requests the API instance from it.
     */
    public static void ensureComponent(Context context) {
        // Same locked double-checked creation as get(); both paths must build the component the
        // same way.
        if (component == null) {
            synchronized (NotifyFacade.class) {
                if (component == null) {
                    AppComponent appComponent = NotifyFacade.getComponent(context);
                    NotifyModule module = NotifyFacade.getModule();
                    AppComponent checkedComponent = Preconditions.checkNotNull(appComponent);
                    NotifyModule checkedModule = Preconditions.checkNotNull(module);
                    if (checkedModule == null) {
                        checkedModule = new NotifyModule();
                    }
                    Preconditions.checkBuilderRequirement(checkedComponent, AppComponent.class);
                    component = new DaggerNotifyApiComponent(checkedModule, checkedComponent);
                }
            }
        }
        // Requests the API instance right away as part of the queued task. The result is not kept.
        component.get();
    }

}
