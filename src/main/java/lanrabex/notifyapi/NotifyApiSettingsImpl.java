/*
 * Keeps the notify API's persisted settings and client state in a key-value store and keeps them
 * in step with the server. After initialize registers for them, lifecycle, clock, referrer, push
 * token and server-result events arrive through handleMessage. Most of those events end in
 * requestSettingsUpdate, which sends an instance request, possibly after a startup throttle. A
 * successful instance response writes back the server time offset, timeouts and feature flags, and
 * clears pending values (push token, instance secret, referrer, install time) once the server has
 * received them. Getters read the same store and convert local times to server time with the
 * stored offset, while repeating alarms scheduled here drive settings checks, token refreshes and
 * in-app and banner fetches.
 */
package lanrabex.notifyapi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;
import dagger.internal.DoubleCheck;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

import lanrabex.actions.ApiRequests;
import lanrabex.actions.StateActionHandler;
import lanrabex.di.AlarmManager;
import lanrabex.di.DispatcherComponent;
import lanrabex.di.SettingsWriter;
import lanrabex.push.RegistrationIdProvider;
import lanrabex.core.AppInstance;
import lanrabex.core.KeyValueStore;
import lanrabex.support.AlarmType;
import lanrabex.support.ColorResolver;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;
import lanrabex.support.InstallInfo;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.request.ContentApiRequest;
import lanrabex.request.MessageExtras;
import lanrabex.request.NotifyApiRequestBase;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.AlarmReceiver;
import ru.pelraro.notify.core.utils.ServerException;

/**
 * Serves both as the settings API used by other components and as an event-bus handler; persistent
 * state lives in the key-value store, and only the first-launch guard and the start time are held
 * in memory.
 */
public final class NotifyApiSettingsImpl implements MessageHandler, NotifyApiSettings {
    /**
     * Default fetch interval that shouldFetchInApp and shouldFetchBanner use when no timeout is
     * stored.
     */
    public static final long oneHourMillis = TimeUnit.HOURS.toMillis(1L);
    /**
     * Default interval for the repeating in-app and banner force-fetch alarms that initialize
     * schedules.
     */
    public static final long twoDaysMillis = TimeUnit.DAYS.toMillis(2L);

    @NonNull
    public final EventBus eventBus;
    @NonNull
    public final DispatcherComponent dispatcherComponent;
    /**
     * Executes the instance request that instanceRequestFactory builds in requestSettingsUpdate.
     */
    @NonNull
    public final Lazy<StateActionHandler> requestExecutor;
    /**
     * Receives analytics events; trackFirstLaunch needs the EventManager implementation so it can
     * attach an explicit timestamp.
     */
    @NonNull
    public final Lazy<EventsStorage> eventReporter;
    @NonNull
    public final Lazy<MessageExtras> instanceRequestFactory;
    @NonNull
    public final Lazy<AppInstance> appBroadcaster;
    @NonNull
    public final Lazy<KeyValueStore> keyValueStore;
    @NonNull
    public final Lazy<AlarmManager> alarmBuilderFactory;
    @NonNull
    public final Lazy<RegistrationIdProvider> pushRegistration;
    @NonNull
    public final Lazy<Context> context;
    /**
     * Built only once, on first use, through DoubleCheck, and wraps the same key-value store;
     * feature flags are written through it, and isFeatureEnabled reads them back as integers from
     * its storage.
     */
    @NonNull
    public final Lazy<DefaultSettings> featureFlags = DoubleCheck.lazy(new Provider<DefaultSettings> () {
        public DefaultSettings get() {
            return new DefaultSettings(keyValueStore.get());
        }
    });

    /**
     * Per-instance guard, so trackFirstLaunch reads storage at most once during the lifetime of
     * this object.
     */
    public boolean activeTimeChecked = false;
    /**
     * Monotonic creation time; requestSettingsUpdate measures time since startup from it, so
     * wall-clock changes do not shift the startup throttle.
     */
    public final long startNanos = System.nanoTime();

    /**
     * Only stores the lazy handles and resolves none of them, so building this object does not
     * create the store, the context or the other dependencies.
     */
    @Inject
    public NotifyApiSettingsImpl(
        @NonNull EventBus eventBus,
        @NonNull DispatcherComponent dispatcherComponent,
        @NonNull Lazy<EventsStorage> eventReporter,
        @NonNull Lazy<AppInstance> appBroadcaster,
        @NonNull Lazy<AlarmManager> alarmBuilderFactory,
        @NonNull Lazy<StateActionHandler> requestExecutor,
        @NonNull Lazy<MessageExtras> instanceRequestFactory,
        @NonNull Lazy<KeyValueStore> keyValueStore,
        @NonNull Lazy<Context> context,
        @NonNull Lazy<RegistrationIdProvider> pushRegistration
    )
    {
        this.eventBus = eventBus;
        this.dispatcherComponent = dispatcherComponent;
        this.eventReporter = eventReporter;
        this.appBroadcaster = appBroadcaster;
        this.requestExecutor = requestExecutor;
        this.instanceRequestFactory = instanceRequestFactory;
        this.keyValueStore = keyValueStore;
        this.alarmBuilderFactory = alarmBuilderFactory;
        this.pushRegistration = pushRegistration;
        this.context = context;
    }

    @NonNull
    public final String regenerateInstanceSecret() {
        // A random UUID becomes the pending secret, and the confirmed secret is removed in the
        // same edit. needToSendInstanceSecret therefore reports true until an instance response
        // echoes this value and handleMessage promotes it to notify_instance_secret.
        String next = UUID.randomUUID().toString();

        this.keyValueStore.get().removeValue("notify_instance_secret")
            .putValue("notify_pending_instance_secret", next).commit();

        DebugLog.debug("NotifyApiSettings", "Generated new instance secret");
        eventReporter.get().collectEvent("NotifyInstanceSecretGenerate", null, null, null, 1);

        return next;
    }

    /**
     * Records the first launch once: only when no active time has ever been stored does it emit
     * AppFirstLaunch with the install source and time, then store the current active time and the
     * pending install time, both in server time. Always returns true, so the activity-started
     * event counts as handled.
     */
    public final boolean trackFirstLaunch() {
        if (activeTimeChecked) {
            return true;
        }

        activeTimeChecked = true;
        KeyValueStore storage = keyValueStore.get();
        Long activeTime = storage.getLongValue("notify_user_active_time", null);

        if (activeTime == null) {
            long now = System.currentTimeMillis();
            InstallInfo install;
            Context context = this.context.get();
            // If the install info cannot be read, the current time is recorded as a default-source
            // install time.
            try {
                install = ColorResolver.getInstallInfo(context, now);
            } catch (Throwable exception) {
                DebugLog.debug("Utils", "Exception on install time", exception);
                install = new InstallInfo(InstallInfo.InstallSource.DEFAULT_TIME, now);
            }

            EventsStorage eventStorage = eventReporter.get();

            // Only EventManager can record the event with an explicit timestamp, shifted by its
            // own settings' server offset; any other storage gets the event without a timestamp,
            // plus an error report.
            if (eventStorage instanceof EventManager) {
                EventManager eventManager = (EventManager)eventStorage;
                eventManager.collectEventInternal("AppFirstLaunch", install.source, null, null,
                        eventManager.getApiSettings().get().convertToServerTimeStamp(install.timestamp), 1);
            } else {
                eventStorage.collectEvent("AppFirstLaunch", install.source, null, null, 1);
                ErrorLog.report("NotifyApiSettings", new RuntimeException(), "Custom event manager for events with timestamp is not supported");
            }
            // getInstallParams offers notify_pending_install_time to the server, and it is cleared
            // once an instance response carries the same time.
            storage.putValue("notify_user_active_time", convertToServerTimeStamp(System.currentTimeMillis()))
                    .putValue("notify_pending_install_time", convertToServerTimeStamp(install.timestamp)).commit();
        }

        return true;
    }

    /**
     * Returns true when the current registration id is non-empty and differs from the last token
     * the server confirmed, meaning a settings request should carry it. An empty token produces a
     * Drop event and returns false.
     */
    public final boolean syncPushToken() {
        String previous = this.keyValueStore.get().getValue("notify_last_sent_push_token");
        String current = this.pushRegistration.get().getRegistrationId();

        if (TextUtils.isEmpty(current)) {
            this.eventReporter.get().collectEvent("PushTokenChanged", "Drop", null, null, 1);
            DebugLog.info("NotifyApiSettings", "push token is empty now");
            return false;
        }

        if (TextUtils.equals(previous, current)) {
            DebugLog.debug("NotifyApiSettings", "push token is equal to the previous one");
            return false;
        }

        String pending = this.keyValueStore.get().getValue("notify_pending_push_token");
        // The pending token stays until a successful instance response carries it. Repeated calls
        // with the same unconfirmed token therefore still return true, but the broadcast and the
        // PushTokenChanged event fire only once per new token.
        if (!TextUtils.equals(pending, current)) {
            DebugLog.debug("NotifyApiSettings", "push token changed since the last reported value");
            HashMap params = new HashMap();
            params.put("push_token", this.pushRegistration.get().getRegistrationId());

            // Announces the new token to the app in a broadcast whose push_token entry is the
            // current registration id.
            this.appBroadcaster.get().sendApplicationBroadcast("ru.pelraro.lanrabex.push_token", params);
            this.keyValueStore.get().putValue("notify_pending_push_token", current).commit();
            // Reports New when no token was ever confirmed, and Change otherwise.
            this.eventReporter.get().collectEvent("PushTokenChanged", TextUtils.isEmpty(previous) ? "New" : "Change", null, null, 1);
        } else {
            DebugLog.debug("NotifyApiSettings", "push token didn't changed since the last reported value");
        }
        return true;
    }

    /**
     * A check is due when no successful settings time is stored, when the stored time lies in the
     * future (the negative elapsed value becomes null), or when at least 24 hours have passed. For
     * example, a check 25 hours ago gives 90000000 ms, which is at least 86400000, so the result
     * is true.
     */
    public final boolean isSettingsCheckDue() {
        Long lastSettingsTime = this.keyValueStore.get().getLongValue("notify_settings_time", null);
        Long elapsedTime = null;
        if (lastSettingsTime != null) {
            long now = System.currentTimeMillis();
            long millis = now - lastSettingsTime;
            elapsedTime = (millis >= 0L) ? millis : null;
        }

        DebugLog.debug("NotifyApiSettings", "elapsed time since the last settings check %s", elapsedTime);
        return (elapsedTime == null || elapsedTime >= TimeUnit.HOURS.toMillis(24L));
    }

    /**
     * Sends the instance request immediately, except during the first 30 seconds of this object's
     * life before any settings check has succeeded; in that window it posts a delayed throttled
     * message instead.
     */
    public final void requestSettingsUpdate() {
        Long lastSettingsTime = this.keyValueStore.get().getLongValue("notify_settings_time", null);

        // before the first settings check, updates are throttled to 30 seconds after startup
        long elapsedTime;
        // For example, 10000 ms after startup the delay is 20000 ms. An elapsed value of 0 ms or
        // of more than 30000 ms, or any stored settings time, sends the request at once.
        if (lastSettingsTime == null && (elapsedTime = (System.nanoTime() - this.startNanos) / 1000000L) > 0L
                && elapsedTime <= 30000L) {
            long delay = 30000L - elapsedTime;
            DebugLog.debug("NotifyApiSettings", "update settings will be executed after %s delay", delay);
            Handler dispatcher = dispatcherComponent.getDispatcher();
            // Removing any pending throttled message first collapses repeated calls into one
            // delayed update. When it fires, handleMessage calls back here; by then the window has
            // passed, so the request is sent, at worst after one zero-delay repost at exactly
            // 30000 ms.
            dispatcher.removeMessages(EventType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
            dispatcher.sendEmptyMessageDelayed(EventType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
        } else {
            ApiRequests.send("NotifyApiSettings", this.requestExecutor.get(), this.instanceRequestFactory.get().instanceApiRequest());
        }
    }

    @Override
    public final long convertToServerTimeStamp(long timeStamp) {
        final Long serverDiff = this.keyValueStore.get().getLongValue("notify_server_diff", null);
        return (serverDiff != null) ? timeStamp + serverDiff : timeStamp;
    }

    @Nullable
    @Override
    public final Long getUploadEventsTimeout() {
        // Null until the server sends a positive value; handleMessage stores only positive values.
        return this.keyValueStore.get().getLongValue("notify_upload_events_timeout", null);
    }

    @Nullable
    @Override
    public final Integer getMaxEventsPerUpload() {
        // Null until the server sends a positive count.
        return this.keyValueStore.get().getIntegerValue("notify_max_events_per_upload", null);
    }

    @Nullable
    @Override
    public final Long getEventsSplitInterval() {
        // Null until the server sends a positive interval.
        return this.keyValueStore.get().getLongValue("notify_event_split_interval", null);
    }

    @NonNull
    @Override
    public final Integer getContentDownloadTimeout() {
        // Defaults to 3600000 ms (one hour) when unset; the extra null check keeps the non-null
        // contract even if the store returns null.
        final Integer contentDownloadTimeout = this.keyValueStore.get().getIntegerValue("notify_content_timeout", 3600000);
        return (contentDownloadTimeout != null ? contentDownloadTimeout : 3600000);
    }


    @Override
    public final boolean isSentInstallReferrerInfo() {
        final String isSentInstallReferrerInfo = this.keyValueStore.get().getValue("notify_is_sent_install_referrer_info");
        // Anything other than a stored "true" (parsed case-insensitively by Boolean.parseBoolean),
        // including a missing value, counts as not sent.
        return (!TextUtils.isEmpty(isSentInstallReferrerInfo)) ? Boolean.parseBoolean(isSentInstallReferrerInfo) : false;
    }

    @Override
    public final void markSentInstallReferrerInfo() {
        // Stores the flag as the string "true", which is the form isSentInstallReferrerInfo
        // parses.
        this.keyValueStore.get().putValue("notify_is_sent_install_referrer_info", Boolean.toString(true)).commit();
    }

    @Override
    @NonNull
    public final String getInstanceSecret() {
        // The pending secret takes precedence over the confirmed one, so requests keep using the
        // newest value until the server confirms it. If neither exists, a new secret is generated
        // and stored as pending.
        String secret = this.keyValueStore.get().getValue("notify_pending_instance_secret");
        if (secret == null) {
            secret = this.keyValueStore.get().getValue("notify_instance_secret");
        }

        if (secret == null) {
            secret = regenerateInstanceSecret();
        }
        return secret;
    }

    @Override
    public final void setUserId(@Nullable String newUserId) {
        // Stores or clears the user id and its login time (in server time), then posts a change
        // event, schedules a one-shot push token refresh, commits and requests settings. Passing
        // the same id as before, including null for null, does nothing.
        final KeyValueStore storage = this.keyValueStore.get();
        final String oldUserId = storage.getValue("notify_user_id");
        if (TextUtils.equals(oldUserId, newUserId)) {
            DebugLog.info("NotifyApiSettings", "User id is equal to the previous one");
            return;
        }

        DebugLog.debug("NotifyApiSettings", "User id changed from %s to %s", oldUserId, newUserId);
        synchronized (this) {
            // Null and empty ids both clear the user; the synchronized block pairs with getUserId,
            // so the id and the login time change together.
            if (TextUtils.isEmpty(newUserId)) {
                storage.removeValue("notify_user_id")
                    .removeValue("notify_user_login_time");
            } else {
                storage.putValue("notify_user_id", newUserId)
                    .putValue("notify_user_login_time", convertToServerTimeStamp(System.currentTimeMillis()));
            }
        }

        // Delay for the one-shot token refresh: the server's last value, or 30000 ms when none is
        // stored; the alarm receives it in milliseconds.
        Integer delay = this.keyValueStore.get().getIntegerValue("notify_gcm_registration_delay_after_userid_drop", null);
        if (delay == null) {
            delay = 30000;
        }

        this.eventBus.post(EventFactory.createMessage(EventType.NOTIFY_API_CHANGE_USER_ID, oldUserId, newUserId));
        AlarmReceiver.Builder builder = this.alarmBuilderFactory.get().createBuilder();
        builder.intent.setAction(EventType.GCM_REFRESH_TOKEN.name());
        AlarmReceiver.Builder onceBuilder = builder
            .putExtra("gcm_token_check_type", AlarmType.ONCE.name())
            .setTimeoutMillis(delay.intValue());
        onceBuilder.wakeUp = false;
        onceBuilder.schedule();

        // Committed synchronously, so the new id is persisted before the settings request is
        // issued.
        storage.commitSync();
        requestSettingsUpdate();
    }

    @Override
    @Nullable
    public final Pair<String, Long> getUserId() {
        synchronized (this) {
            final String userId = this.keyValueStore.get().getValue("notify_user_id");
            if (TextUtils.isEmpty(userId)) {
                return null;
            }

            final Long timeMillis = this.keyValueStore.get().getLongValue("notify_user_login_time", null);
            return new Pair<String, Long>(userId, timeMillis);
        }
    }


    @Nullable
    @Override
    public final Long getLastUserActiveTime() {
        // Set on first launch and each time the app comes to the foreground, in server time.
        return this.keyValueStore.get().getLongValue("notify_user_active_time", null);
    }

    @Nullable
    @Override
    public final Pair<String, Long> getInstallParams() {
        // The pair is returned while either the referrer or the install time is still pending, and
        // either part may be null; once the instance responses have cleared both, the result is
        // null.
        final String attribution = this.keyValueStore.get().getValue("notify_pending_referrer");
        final Long timeMillis = this.keyValueStore.get().getLongValue("notify_pending_install_time", null);
        if (attribution != null || timeMillis != null) {
            return new Pair(attribution, timeMillis);
        }
        return null;
    }

    @Nullable
    @Override
    public final Long getLastSettingsUpdateServerTime() {
        // The raw server time from the last instance response that carried one.
        return this.keyValueStore.get().getLongValue("notify_config_server_timestamp", null);
    }

    @Override
    public final void allowDeviceIdTracking(boolean newValue) {
        this.featureFlags.get().putBoolean("notify_device_id_tracking", newValue);
        this.keyValueStore.get().commitSync();
        this.eventReporter.get().collectEvent("DeviceTracking", newValue, null, null, 3);

        DebugLog.info("NotifyApiSettings", "Allow to track device ids: %s", newValue);
    }

    @Override
    public final boolean isFeatureEnabled(@NonNull String flagName) {
        final SettingsWriter writer = this.featureFlags.get();
        final Boolean defaultState = DefaultSettings.DEFAULT_SETTINGS.get(flagName);
        if (defaultState != null) {
            Integer intState = writer.storage.getIntegerValue(flagName, null);
            return (intState == null) ? defaultState.booleanValue() : (intState.intValue() == 1);
        }
        throw new IllegalArgumentException(String.format(Locale.US, "Feature %s is not defined", new Object[] { flagName }));
    }

    @Override
    public final boolean validateServerTTL(long serverTimestamp, long ttl) {
        if (serverTimestamp < 0L || ttl < 0L) {
            return false;
        } else if (serverTimestamp == 0L || ttl == 0L) {
            return true;
        } else {
            Long passedTimeMillis = null;
            final long now = System.currentTimeMillis();
            if (serverTimestamp > 0L) {
                final Long serverDiff = this.keyValueStore.get().getLongValue("notify_server_diff", null);
                if (serverDiff == null) {
                    passedTimeMillis = now - serverTimestamp;
                } else {
                    passedTimeMillis = now - (serverTimestamp - serverDiff);
                }
            }
            // A timestamp in the future gives a negative passed time, which is below any positive
            // ttl, so it counts as valid.
            return (passedTimeMillis != null && passedTimeMillis < ttl);
        }
    }

    @Override
    public final void initialize() {
        this.eventBus.register(Arrays.asList(new EventType[] {
                EventType.APP_STATE_TRACKER_STATE_CHANGED, EventType.APP_STATE_TRACKER_ACTIVITY_STARTED,
                EventType.API_DATE_TIME_CHANGED, EventType.API_TIME_ZONE_CHANGED, EventType.INSTALL_REFERRER_RECEIVED,
                EventType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE, EventType.NOTIFY_API_SETTINGS_UPDATE_NOW,
                EventType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED, EventType.SERVER_ACTION_RESULT,
                EventType.SERVER_ACTION_FAILURE, EventType.GCM_TOKEN_UPDATED, EventType.GCM_TOKEN_UPDATE_FAILED,
                EventType.GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED, EventType.API_RESET
        }), this);

        // Repeating settings alarm; its interval is the stored server timeout, shortened by the
        // time since the last check.
        AlarmReceiver.Builder settingsBuilder = this.alarmBuilderFactory.get().createBuilder();
        settingsBuilder.intent.setAction(EventType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name());
        settingsBuilder.repeating = true;
        Long settingsTimeout = this.keyValueStore.get().getLongValue("notify_settings_timeout", null);
        long timeout;
        if (settingsTimeout != null && settingsTimeout > 0L) {
            timeout = settingsTimeout;
            Long lastSettingsTime = this.keyValueStore.get().getLongValue("notify_settings_time", null);
            Long elapsedTime = null;
            if (lastSettingsTime != null) {
                long millis = System.currentTimeMillis() - lastSettingsTime;
                elapsedTime = (millis >= 0L) ? millis : null;
            }
            // the time already passed is subtracted; a shortened timeout of 12 hours or less becomes 12 hours
            if (elapsedTime != null && elapsedTime > 0L && timeout > elapsedTime && (timeout -= elapsedTime) <= 43200000L) {
                timeout = 43200000L;
            }
            DebugLog.debug("NotifyApiSettings", "timeout for the next settings check %d", timeout);
        } else {
            DebugLog.debug("NotifyApiSettings", "use default timeout for settings check");
            // Without a positive stored timeout, the alarm repeats daily.
            timeout = DateUtils.DAY_IN_MILLIS;
        }
        settingsBuilder.setTimeoutMillis(timeout).schedule();

        // Repeating push token refresh every 43200000 ms (12 hours), unless the server has stored
        // notify_refresh_push_token_timeout.
        AlarmReceiver.Builder tokenBuilder = this.alarmBuilderFactory.get().createBuilder();
        tokenBuilder.intent.setAction(EventType.GCM_REFRESH_TOKEN.name());
        AlarmReceiver.Builder periodicTokenBuilder = tokenBuilder.putExtra("gcm_token_check_type", AlarmType.PERIODIC.name());
        periodicTokenBuilder.repeating = true;
        periodicTokenBuilder.setTimeoutMillis(this.keyValueStore.get().getIntegerValue("notify_refresh_push_token_timeout",
                Integer.valueOf(43200000)).intValue()).schedule();

        // The in-app and banner force-fetch alarms default to two days; handleMessage stores a
        // server value only for the in-app interval.
        AlarmReceiver.Builder inappBuilder = this.alarmBuilderFactory.get().createBuilder();
        inappBuilder.intent.setAction(EventType.NOTIFY_INAPP_FETCH_DATA.name());
        inappBuilder.repeating = true;
        inappBuilder.setTimeoutMillis(this.keyValueStore.get().getLongValue("notify_inapp_force_fetch_timeout", Long.valueOf(twoDaysMillis)).longValue()).schedule();


        AlarmReceiver.Builder bannerBuilder = this.alarmBuilderFactory.get().createBuilder();
        bannerBuilder.intent.setAction(EventType.NOTIFY_BANNER_FETCH_DATA.name());
        bannerBuilder.repeating = true;
        bannerBuilder.setTimeoutMillis(this.keyValueStore.get().getLongValue("notify_banner_force_fetch_timeout", Long.valueOf(twoDaysMillis)).longValue()).schedule();

        // A settings request is sent only when something needs reporting (a check is due, an
        // unconfirmed push token, no confirmed instance secret, or pending install data) and the
        // device either has a push registration or has install data to report. Because of
        // short-circuit evaluation, syncPushToken and its broadcast run only when no check is due.
        final Pair referralParams = getInstallParams();
        if (isSettingsCheckDue() || syncPushToken() || needToSendInstanceSecret() || referralParams != null) {
            if (this.pushRegistration.get().isRegistered() || referralParams != null) {
                requestSettingsUpdate();
            }
        }

        // Runs after the request decision, so on the very first run the pending install time it
        // stores is not part of that check.
        trackFirstLaunch();

        KeyValueStore storage = this.keyValueStore.get();
        String oldVersion = storage.getValue("notify_last_app_version");
        final String newVersion = String.valueOf(ColorResolver.getAppVersion(context.get()));
        // An empty stored version (first run) counts as a change: the version is saved, but no
        // AppVersionChanged event is sent. An equal version leaves storage untouched.
        boolean versionChanged = true;
        if (!TextUtils.isEmpty(oldVersion)) {
            if (!TextUtils.equals(oldVersion, newVersion)) {
                this.eventReporter.get().collectEvent("AppVersionChanged", oldVersion, null, null, 1);
            } else {
                versionChanged = false;
            }
        }

        if (versionChanged) {
            DebugLog.info("NotifyApiSettings", "App version changed from %s to %s", oldVersion, newVersion);
            storage.putValue("notify_last_app_version", newVersion).commit();
        }
    }

    @Override
    public final boolean handleMessage(@NonNull Message message) {
        // Dispatches on the event type from EventFactory; the return value says whether the event
        // was handled, and any unlisted type returns false.
        EventType eventType = EventFactory.getType(message, "NotifyApiSettings");
        switch (eventType) {
            case APP_STATE_TRACKER_STATE_CHANGED:
                final AppSession session = EventFactory.getData(message);
                // Only transitions to the foreground refresh the active time, stored in server
                // time.
                if (session.foreground) {
                    this.keyValueStore.get().putValue("notify_user_active_time", convertToServerTimeStamp(System.currentTimeMillis()))
                        .commit();
                }
                return true;
            case APP_STATE_TRACKER_ACTIVITY_STARTED:
                return trackFirstLaunch();
            case INSTALL_REFERRER_RECEIVED:
                final Bundle bundle = EventFactory.getData(message);
                final String referrerUri = bundle.getString("install_referrer");
                // The referrer event is always reported; only a non-empty referrer is saved as
                // pending (synchronously), triggers a settings request and returns true.
                final HashMap<String, String> referrerProperties = (HashMap<String, String>)bundle.getSerializable("install_referrer_properties");
                this.eventReporter.get().collectEvent("InstallReferrer", referrerUri, referrerProperties, null, 1);
                if (!TextUtils.isEmpty(referrerUri)) {
                    this.keyValueStore.get().putValue("notify_pending_referrer", referrerUri).commitSync();
                    requestSettingsUpdate();
                    return true;
                }
                return false;
            case API_DATE_TIME_CHANGED:
                // Returns whether an update was requested, unlike the periodic case, which always
                // returns true.
                boolean requestUpdate = isSettingsCheckDue();
                if (requestUpdate) {
                    requestSettingsUpdate();
                }
                return requestUpdate;
            case NOTIFY_API_SETTINGS_PERIODIC_UPDATE:
                if (isSettingsCheckDue()) {
                    requestSettingsUpdate();
                }
                return true;
            case API_TIME_ZONE_CHANGED:
            // Time zone changes, explicit requests and the expired startup throttle all request
            // settings unconditionally, though requestSettingsUpdate may still defer the request.
            case NOTIFY_API_SETTINGS_UPDATE_NOW:
            case NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED:
                requestSettingsUpdate();
                return true;
            case GCM_TOKEN_UPDATED:
                // Requests settings only when syncPushToken found an unconfirmed token.
                if (syncPushToken()) {
                    requestSettingsUpdate();
                }
                return true;
            case SERVER_ACTION_RESULT:
                final ResponseBase response = EventFactory.getData(message);
                // Failed responses are logged and always return true. For notify API responses, an
                // undefined application error triggers a settings request. An incorrect signature
                // posts NOTIFY_INCORRECT_SIGNATURE, replaces the instance secret with a new
                // pending one and requests settings. Each failed notify API response is also
                // reported as ResponseError, named api_status_detail.
                if (!response.isSuccessful()) {
                    DebugLog.error("NotifyApiSettings", "Server action (%s) error: %s", response.request.getId(), response);
                    if (response instanceof NotifyApiResponseBase) {
                        NotifyApiResponseBase notifyResponse = (NotifyApiResponseBase)response;
                        if (notifyResponse.isUndefinedApplicationError()) {
                            requestSettingsUpdate();
                        }
                        if (notifyResponse.getStatus() == NotifyApiResponseBase.Status.ERROR && notifyResponse.getDetailStatus() == NotifyApiResponseBase.DetailStatus.INCORRECT_SIGNATURE) {
                            DebugLog.error("NotifyApiSettings", "Found incorrect signature!");
                            this.eventBus.post(EventFactory.createMessage(EventType.NOTIFY_INCORRECT_SIGNATURE, (Object) null));
                            regenerateInstanceSecret();
                            requestSettingsUpdate();
                        }
                        this.eventReporter.get().collectEvent("ResponseError",
                            String.format(Locale.US, "%s_%s_%s", new Object[] {
                                ((NotifyApiRequestBase)notifyResponse.request).getApiNameForStatistics(),
                                notifyResponse.getStatus(), notifyResponse.getDetailStatus() }),
                            null, null, 5);
                    }
                    return true;
                }

                DebugLog.debug("NotifyApiSettings", "Server action (%s) result: %s", response.request.getId(), response);
                // Only instance responses are applied; any other successful result returns false.
                if (response instanceof InstanceApiResponse) {
                    final InstanceApiResponse instanceResponse = (InstanceApiResponse)response;
                    final KeyValueStore storage = this.keyValueStore.get();

                    Long serverTimeStamp = instanceResponse.getServerTime();
                    if (serverTimeStamp != null) {
                        storage.putValue("notify_config_server_timestamp", serverTimeStamp.longValue());
                    }

                    // The install attribution sent with the request is compared with what is still
                    // pending, and each part is cleared only if it matches. A referrer or install
                    // time that changed while the request was in flight therefore stays pending.
                    Pair<String, Long> installRequestData = instanceResponse.request.getInstallAttribution();
                    if (installRequestData != null) {
                        Long installTime;
                        String pendingAttribution = storage.getValue("notify_pending_referrer");
                        if (installRequestData.first != null && pendingAttribution != null &&
                                TextUtils.equals(installRequestData.first, pendingAttribution)) {
                            storage.removeValue("notify_pending_referrer");
                        }

                        if ((installTime = storage.getLongValue("notify_pending_install_time", null)) != null &&
                                installRequestData.second != null && installTime.longValue() == installRequestData.second.longValue()) {
                            storage.removeValue("notify_pending_install_time");
                        }
                    }

                    String pushToken = instanceResponse.request.getPushToken();
                    if (!TextUtils.isEmpty(pushToken)) {
                        // The token the request carried becomes the confirmed token and the
                        // pending one is dropped, so syncPushToken returns false until the
                        // registration id changes.
                        storage.putValue("notify_last_sent_push_token", pushToken).removeValue("notify_pending_push_token");
                    }

                    // Recorded in local time, the clock that isSettingsCheckDue and initialize
                    // measure against.
                    storage.putValue("notify_settings_time", System.currentTimeMillis());

                    String instanceSecret = instanceResponse.request.getInstanceSecret();
                    if (!TextUtils.isEmpty(instanceSecret)) {
                        // Promotes the secret the server just accepted to the confirmed key and
                        // drops the pending one, so needToSendInstanceSecret turns false.
                        storage.putValue("notify_instance_secret", instanceSecret)
                            .removeValue("notify_pending_instance_secret");
                    }

                    Long settingsTimeout = instanceResponse.getUpdateTimeout();
                    // A positive update timeout reschedules the repeating settings alarm right
                    // away and is saved for initialize to use on the next start.
                    if (settingsTimeout != null && settingsTimeout > 0L) {
                        AlarmReceiver.Builder settingsBuilder = this.alarmBuilderFactory.get().createBuilder();
                        settingsBuilder.intent.setAction(EventType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name());
                        settingsBuilder.repeating = true;
                        settingsBuilder.setTimeoutMillis(settingsTimeout.longValue()).schedule();
                        storage.putValue("notify_settings_timeout", settingsTimeout.longValue());
                    }

                    Integer noUserIdTimeout = instanceResponse.getGcmDelayAfterSignout();
                    if (noUserIdTimeout != null) {
                        storage.putValue("notify_gcm_registration_delay_after_userid_drop", noUserIdTimeout.intValue());
                    }

                    Integer pushTokenRefreshTimeout = instanceResponse.getRefreshPushTokenTimeout();
                    if (pushTokenRefreshTimeout != null) {
                        storage.putValue("notify_refresh_push_token_timeout", pushTokenRefreshTimeout.intValue());
                    }

                    Long serverTime = instanceResponse.getServerTime();
                    if (serverTime != null) {
                        final long serverTimeMillis = serverTime.longValue();
                        final long now = System.currentTimeMillis();

                        // The offset is server time minus local now; for example, a server time of
                        // 1000500 at local time 1000000 stores 500. A non-positive server time is
                        // logged and leaves the old offset in place.
                        if (serverTimeMillis > 0L) {
                            storage.putValue("notify_server_diff", serverTimeMillis - now);
                        } else {
                            DebugLog.error("NotifyApiSettings", "Failed to set server time: %s", serverTime);
                        }
                    }

                    Integer contentTimeout = instanceResponse.getNotifyContentTimeout();
                    if (contentTimeout != null) {
                        storage.putValue("notify_content_timeout", contentTimeout.intValue());
                    }

                    // Feature flags from the response overwrite the stored values through the
                    // writer, and isFeatureEnabled reads them back.
                    final SettingsWriter featureStorage = this.featureFlags.get();
                    featureStorage.putBoolean("notify_upload_events", instanceResponse.isUploadEvents());
                    featureStorage.putBoolean("notify_save_events", instanceResponse.isSavePermanentEvents());
                    featureStorage.putBoolean("notify_use_aggregation", instanceResponse.isUseAggregation());
                    featureStorage.putBoolean("notify_keep_toast", instanceResponse.isUseKeepToast());
                    featureStorage.putBoolean("notify_keep_activity", instanceResponse.isUseKeepActivity());
                    featureStorage.putBoolean("notify_restore_content", instanceResponse.isUseRestoreContent());

                    featureStorage.putBoolean("notify_use_inapp", instanceResponse.isUseInapp());
                    featureStorage.putBoolean("notify_use_banner", instanceResponse.isUseBanner());

                    featureStorage.putBoolean("notify_restrict_background_optimization", instanceResponse.isRestrictBackgroundOptimization());

                    // The limits below are kept only when positive; otherwise the previously
                    // stored value stays. They go through the same store instance, because
                    // Dagger's Lazy returns it on each get, so the final commitSync persists them
                    // too.
                    Long uploadEventsTimeout = instanceResponse.getUploadEventsTimeout();
                    if (uploadEventsTimeout != null && uploadEventsTimeout > 0) {
                        this.keyValueStore.get().putValue("notify_upload_events_timeout", uploadEventsTimeout.longValue());
                    }

                    Integer maxEventsPerUpload = instanceResponse.getMaxEventsPerUpload();
                    if (maxEventsPerUpload != null && maxEventsPerUpload.intValue() > 0) {
                        this.keyValueStore.get().putValue("notify_max_events_per_upload", maxEventsPerUpload.intValue());
                    }

                    Long eventsSplitInterval = instanceResponse.getEventsSplitInterval();
                    if (eventsSplitInterval != null && eventsSplitInterval > 0) {
                        this.keyValueStore.get().putValue("notify_event_split_interval", eventsSplitInterval.longValue());
                    }

                    Long inappGlobalGap = instanceResponse.getInappGlobalShowTimeout();
                    if (inappGlobalGap != null && inappGlobalGap > 0) {
                        this.keyValueStore.get().putValue("notify_inapp_global_show_timeout", inappGlobalGap.longValue());
                    }

                    Long inappFetchTimeout = instanceResponse.getInappFetchTimeout();
                    if (inappFetchTimeout != null && inappFetchTimeout > 0L) {
                        final KeyValueStore inappStorage = this.keyValueStore.get();
                        inappStorage.putValue("notify_inapp_fetch_timeout", inappFetchTimeout.longValue());
                    }

                    Long inappForceFetchTimeout = instanceResponse.getInappForceFetchTimeout();
                    if (inappForceFetchTimeout != null && inappForceFetchTimeout > 0L) {
                        final KeyValueStore inappStorage = this.keyValueStore.get();
                        inappStorage.putValue("notify_inapp_force_fetch_timeout", inappForceFetchTimeout.longValue());
                    }

                    // One synchronous commit persists all the changes above together.
                    storage.commitSync();
                    return true;
                }
                return false;
            case SERVER_ACTION_FAILURE:
                // Argument 0 is the failed request and argument 1 is its cause.
                final RequestBase request = EventFactory.getArgument(message, 0);
                final Throwable error = EventFactory.getArgument(message, 1);
                DebugLog.debug("NotifyApiSettings", error, "Server action (%s) failure", new Object[] { request });
                boolean handled = false;
                // Only notify API and content API requests are counted, and any other request
                // returns false. I/O errors are handled silently, HTTP errors are reported as
                // ResponseHttpError named api_code (a 500 gives a name ending in _500), and
                // anything else is reported as ResponseFailure.
                if ((request instanceof NotifyApiRequestBase) || request instanceof ContentApiRequest) {
                    if (error instanceof java.io.IOException) {
                        handled = true;
                    } else if (error instanceof ServerException) {
                        handled = true;
                        ServerException serverException = (ServerException)error;
                        final String statName = String.format(Locale.US, "%s_%d", new Object[] { request.getApiNameForStatistics(), serverException.responseCode });
                        this.eventReporter.get().collectEvent("ResponseHttpError", statName, null, null, 1);
                    } else {
                        this.eventReporter.get().collectEvent("ResponseFailure", String.format(Locale.US, "%s_%s", new Object[] { request.getApiNameForStatistics(), error }), null, null, 1);
                        handled = true;
                    }
                }
                return handled;
            case GCM_TOKEN_UPDATE_FAILED:
                final Exception exception = EventFactory.getArgument(message, 0);
                // Argument 1 must be a Boolean that marks the last retry; the last retry adds a
                // GcmTokenFailureMaxAttempt event.
                final boolean isFinalAttempt = ((Boolean)EventFactory.getArgument(message, 1)).booleanValue();
                DebugLog.debug("NotifyApiSettings", exception, "Gcm token obtain failure");
                this.eventReporter.get().collectEvent("GcmTokenFailure", exception, null, null, 1);
                if (isFinalAttempt) {
                    this.eventReporter.get().collectEvent("GcmTokenFailureMaxAttempt", null, null, null, 1);
                }
                return true;
            case GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED:
                // The reason is message.obj cast to String, or null if absent.
                String reason = (String)((message.obj != null) ? message.obj : null);
                KeyValueStore storage = this.keyValueStore.get();
                String prefValue = storage.getValue("notify_no_gcm_service_sent");
                // The stored marker timestamp means GpServicesNotAvailable is reported only once;
                // API_RESET does not remove the marker.
                if (prefValue == null) {
                    this.eventReporter.get().collectEvent("GpServicesNotAvailable", reason, null, null, 1);
                    storage.putValue("notify_no_gcm_service_sent", System.currentTimeMillis()).commit();
                }
                return true;
            case API_RESET:
                // Clears server-derived settings, token state, user data and in-app and banner
                // timeouts. The instance secrets, pending referrer, pending install time, last app
                // version and the last fetch and show times are not among the removed keys.
                this.keyValueStore.get().removeValue("notify_pending_push_token")
                    .removeValue("notify_last_sent_push_token")
                    .removeValue("notify_settings_time")
                    .removeValue("notify_settings_timeout")
                    .removeValue("notify_server_diff")
                    .removeValue("notify_upload_events_timeout")
                    .removeValue("notify_max_events_per_upload")
                    .removeValue("notify_event_split_interval")
                    .removeValue("notify_config_server_timestamp")
                    .removeValue("notify_user_id")
                    .removeValue("notify_user_active_time")
                    .removeValue("notify_user_login_time")
                    .removeValue("notify_content_timeout")
                    .removeValue("notify_inapp_global_show_timeout")
                    .removeValue("notify_inapp_fetch_timeout")
                    .removeValue("notify_inapp_force_fetch_timeout")
                    .removeValue("notify_banner_fetch_timeout")
                    .removeValue("notify_banner_force_fetch_timeout").commitSync();

                // Builders with matching actions cancel the four repeating alarms that initialize
                // scheduled.
                AlarmReceiver.Builder settingsAlarm = this.alarmBuilderFactory.get().createBuilder();
                settingsAlarm.intent.setAction(EventType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name());
                settingsAlarm.cancel();
                AlarmReceiver.Builder tokenAlarm = this.alarmBuilderFactory.get().createBuilder();
                tokenAlarm.intent.setAction(EventType.GCM_REFRESH_TOKEN.name());
                tokenAlarm.cancel();
                AlarmReceiver.Builder inappAlarm = this.alarmBuilderFactory.get().createBuilder();
                inappAlarm.intent.setAction(EventType.NOTIFY_INAPP_FETCH_DATA.name());
                inappAlarm.cancel();
                AlarmReceiver.Builder bannerAlarm = this.alarmBuilderFactory.get().createBuilder();
                bannerAlarm.intent.setAction(EventType.NOTIFY_BANNER_FETCH_DATA.name());
                bannerAlarm.cancel();

                // Removing each flag listed in the defaults makes isFeatureEnabled fall back to
                // its default values.
                SettingsWriter writer = this.featureFlags.get();
                Map<String, Boolean> defaultFeatureStates = DefaultSettings.DEFAULT_SETTINGS;
                for (Map.Entry entry : defaultFeatureStates.entrySet()) {
                    writer.storage.removeValue((String)entry.getKey());
                }
                writer.storage.commitSync();
                return true;
            default:
                return false;
        }
    }

    @Override
    public final boolean needToSendInstanceSecret() {
        final KeyValueStore storage = this.keyValueStore.get();
        final String secret = storage.getValue("notify_instance_secret");
        return secret == null;
    }

    @Override
    public final boolean shouldFetchInApp() {
        final KeyValueStore storage = this.keyValueStore.get();
        final Long timeout = storage.getLongValue("notify_inapp_fetch_timeout", oneHourMillis);
        final Long lastFetch = storage.getLongValue("notify_inapp_last_fetch", 0L);

        final long now = System.currentTimeMillis();
        final long elapsedMillis = now - lastFetch;
        return elapsedMillis < 0L || elapsedMillis > timeout;
    }

    @Override
    public final boolean shouldFetchBanner() {
        final KeyValueStore storage = this.keyValueStore.get();
        final Long timeout = storage.getLongValue("notify_banner_fetch_timeout", oneHourMillis);
        final Long lastFetch = storage.getLongValue("notify_banner_last_fetch", 0L);

        final long now = System.currentTimeMillis();
        final long elapsedMillis = now - lastFetch;
        return elapsedMillis < 0L || elapsedMillis > timeout;
    }

    @Override
    public final void markLastFetchInApp() {
        final KeyValueStore storage = this.keyValueStore.get();
        storage.putValue("notify_inapp_last_fetch", System.currentTimeMillis());
    }

    @Override
    public final void markLastFetchBanner() {
        final KeyValueStore storage = this.keyValueStore.get();
        storage.putValue("notify_banner_last_fetch", System.currentTimeMillis());
    }

    @Override
    public final void markLastShowInApp() {
        final KeyValueStore storage = this.keyValueStore.get();
        storage.putValue("notify_inapp_last_show", System.currentTimeMillis());
    }

    @NonNull
    @Override
    public final Long getLastShowInApp() {
        // Returns 0 when nothing has been shown yet.
        return this.keyValueStore.get().getLongValue("notify_inapp_last_show", 0L);
    }

    @NonNull
    @Override
    public final Long getInAppGlobalShowTimeout() {
        // Defaults to 300000 ms (five minutes); a server value replaces it only when positive.
        return this.keyValueStore.get().getLongValue("notify_inapp_global_show_timeout", 300000L);
    }
}
