/*
 * Tests how the SDK reacts to system events by sending each one through the Android component that
 * receives it and then waiting for the SDK's reaction. setUp starts the harness and registers,
 * once per JVM, a bus listener that copies every message into the static seen list. Each test acts
 * first: it sends a broadcast, fires alarms, trims memory, resets the SDK or throws on an SDK
 * thread. It then polls with SdkHarness.await until a matching recorded message or server request
 * appears. awaitRequest only looks at instance requests sent after a count taken before the
 * action, so requests left over from earlier tests never match.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import lanrabex.events.EventType;
import lanrabex.image.BitmapLruCache;
import lanrabex.image.ImageDownloadManager;
import lanrabex.support.AlarmType;
import lanrabex.utils.UnhandledExceptions;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.lanrabex.utils.network.NetworkStateWorker;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.AlarmReceiver;

/**
 * System events and timers, each sent from the Android component that receives it: the time and
 * install-referrer broadcasts, the network state worker, the alarms, low memory, reset and the
 * crash policy.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    /** Alarms the SDK schedules at start and cancels on reset. */
    private static final List<String> START_ALARMS = Arrays.asList(
            EventType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name(), EventType.GCM_REFRESH_TOKEN.name(),
            EventType.NOTIFY_INAPP_FETCH_DATA.name(), EventType.NOTIFY_BANNER_FETCH_DATA.name(),
            EventType.EVENT_MANAGER_PERIODIC_REPORT.name());

    /** Every message of the SDK's bus since the test began, recorded after the SDK's own handlers. */
    private static final List<Message> seen = new ArrayList<>();
    /**
     * True once the recording listener is on the bus. Both are static and outlive each test, so
     * the listener is registered only once; registering it in every setUp would record each
     * message several times.
     */
    private static boolean recording;

    private Application app;
    /**
     * The context the SDK itself holds; system services and WorkManager are taken from it so that
     * the tests change and inspect the same instances the SDK uses.
     */
    private Context sdkContext;

    @Before
    public void setUp() throws Exception {
        // Must run first: the SDK's context holder and component read below exist only after the
        // harness has started the SDK.
        SdkHarness.start();
        app = RuntimeEnvironment.getApplication();
        sdkContext = NotifyFacade.getContextHolder().context;
        // Clearing and the registration check share the lock the listener takes, because the
        // listener adds messages from the SDK's thread while the test thread clears.
        synchronized (seen) {
            seen.clear();
            if (!recording) {
                recording = true;
                NotifyFacade.getComponent(app).getBus().register(Arrays.asList(EventType.values()), message -> {
                    synchronized (seen) {
                        // Message.obtain(message) stores a copy, so the record keeps its what and
                        // obj even if the bus recycles the original after dispatch.
                        seen.add(Message.obtain(message));
                    }
                    return false;
                });
            }
        }
    }

    @Test
    public void timeChangesReachTheSettingsService() throws Exception {
        String zone = "Pacific/Chatham";
        // Set before the broadcasts so that the settings update sent afterwards can carry this
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        // Requests already on the server are skipped by awaitRequest, which only matches requests
        // after this count.
        int sent = SdkHarness.server.getInstanceRequests().size();
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        awaitEvent(EventType.API_TIME_ZONE_CHANGED, arg -> zone.equals(((Bundle) arg).getString("time-zone")));
        // Exactly two, because setUp cleared seen: the time and date broadcasts each post one
        // API_DATE_TIME_CHANGED, while the zone broadcast posts its own type.
        SdkHarness.await("two date-time events", () -> events(EventType.API_DATE_TIME_CHANGED).size() == 2);
        awaitRequest(sent, "settings update in the new zone", request -> zone.equals(request.get("timezone").getAsString()));
    }

    @Test
    public void installReferrerGoesOutWithTheNextInstanceRequestOnly() throws Exception {
        // The nanoTime suffix makes the referrer unique within this JVM, so no earlier request can
        // satisfy the check.
        String referrer = "utm_source=system-test&utm_term=" + System.nanoTime();
        int sent = SdkHarness.server.getInstanceRequests().size();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        awaitRequest(sent, "instance request with the referrer",
                request -> request.has("install_referrer") && referrer.equals(request.get("install_referrer").getAsString()));
        // Once the server has accepted it, the referrer is no longer pending.
        SdkHarness.await("referrer request answered", () -> events(EventType.SERVER_ACTION_RESULT).stream()
                .map(arg -> ((ResponseBase<?>) arg).request)
                .anyMatch(request -> request instanceof InstanceRequest && ((InstanceRequest) request).getInstallAttribution() != null
                        && referrer.equals(((InstanceRequest) request).getInstallAttribution().first)));
        // Counted only after the answer, so the request checked below is the first one sent after
        // the referrer was acknowledged.
        int next = SdkHarness.server.getInstanceRequests().size();
        // A zone broadcast without extras is enough to cause another instance request.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        awaitRequest(next, "a later instance request", request -> true);
        // get(next) is the first request after the count; the match-all awaitRequest above has
        // made sure it exists.
        assertFalse(SdkHarness.server.getInstanceRequests().get(next).has("install_referrer"));
    }

    @Test
    public void requestsWaitForTheNetworkAndGoOutWhenItReturns() throws Exception {
        ConnectivityManager connectivity = sdkContext.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadowConnectivity = shadowOf(connectivity);
        // The connected state and its network are kept so that the connection can be restored
        // later in this test.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        Network network = connectivity.getActiveNetwork();
        // Replaces the active network with a disconnected mobile one, so the SDK must hold the
        // settings update instead of sending it.
        shadowConnectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        String zone = "Asia/Kathmandu";
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        int sent = SdkHarness.server.getInstanceRequests().size();
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        WorkManager workManager = WorkManager.getInstance(sdkContext);
        // An ENQUEUED NetworkStateWorker shows that the SDK has queued the work of waiting for a
        // connection.
        SdkHarness.await("network state worker waiting for a connection", () -> workManager
                .getWorkInfosByTag(NetworkStateWorker.class.getName()).get().stream()
                .anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED));
        assertEquals(sent, SdkHarness.server.getInstanceRequests().size());

        // Restores the saved network info and gives the saved network validated cellular internet
        // capabilities, which should post NETWORK_STATE_CHANGED with TRUE.
        shadowConnectivity.setActiveNetworkInfo(connected);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowConnectivity.setNetworkCapabilities(network, capabilities);
        awaitEvent(EventType.NETWORK_STATE_CHANGED, Boolean.TRUE::equals);
        // The update held while offline must now go out, still carrying the zone chosen before the
        // disconnect.
        awaitRequest(sent, "the waiting settings update", request -> zone.equals(request.get("timezone").getAsString()));
    }

    @Test
    public void alarmsFireTheirEvents() throws Exception {
        // Armed as the SDK arms them at start; a reset elsewhere in this JVM cancels them.
        scheduleStartAlarms();
        // A push waiting for its content arms a timeout alarm per notification.
        for (String key : new String[] {"system-push-1", "system-push-2"}) {
            // Each key gets its own builder and its own exact alarm, 60_000 ms ahead, carrying the
            // key as notification_id.
            AlarmReceiver.Builder builder = NotifyFacade.getComponent(app).getAlarmManager().createBuilder();
            builder.intent.setAction(EventType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name());
            builder.bindProperty("notification_id", key).setMillisFromNow(60_000L).scheduleExact();
        }
        // Fires every scheduled alarm, including any that earlier tests or the SDK left armed,
        // without waiting for its time.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) sdkContext.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        for (String action : START_ALARMS) {
            // The token check carries its kind, ONCE or PERIODIC.
            awaitEvent(EventType.valueOf(action), arg -> !action.equals(EventType.GCM_REFRESH_TOKEN.name())
                    || AlarmType.valueOf(((Bundle) arg).getString("gcm_token_check_type", "")) != null);
        }
        // Each push key must come back in the bundle of its own timeout event.
        awaitEvent(EventType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS, arg -> "system-push-1".equals(((Bundle) arg).getString("notification_id")));
        awaitEvent(EventType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS, arg -> "system-push-2".equals(((Bundle) arg).getString("notification_id")));
        // An action that names no event fails its job instead of posting or retrying.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction("SYSTEM_TEST_NO_SUCH_EVENT"));
        // The receiver's work is looked up by the action name as its tag.
        SdkHarness.await("unknown action failed", () -> WorkManager.getInstance(sdkContext)
                .getWorkInfosByTag("SYSTEM_TEST_NO_SUCH_EVENT").get().stream()
                .anyMatch(info -> info.getState() == WorkInfo.State.FAILED));
    }

    @Test
    public void lowMemoryClearsTheImageCache() throws Exception {
        // The cache may not have been created yet in this JVM; creating it lets the put below
        // succeed.
        if (ImageDownloadManager.bitmapCache == null) {
            ImageDownloadManager.bitmapCache = new BitmapLruCache();
        }
        // An 8x8 bitmap makes the cache non-empty, so the size check below proves a clear
        // happened.
        ImageDownloadManager.bitmapCache.put("system-test-image", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Application sdkApp = (Application) sdkContext.getApplicationContext();
        // The background level goes first; the exact list checked below shows that only the
        // complete level posted the event.
        sdkApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        sdkApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        awaitEvent(EventType.APP_ON_LOW_MEMORY, arg -> true);
        // Posted in order: a background trim would have come first.
        assertEquals(Arrays.asList((Object) ComponentCallbacks2.TRIM_MEMORY_COMPLETE), events(EventType.APP_ON_LOW_MEMORY));
        // Its OnLowMemory event is collected, and dropped by the event filter (NotifyKeyMapper).
        SdkHarness.await("image cache cleared", () -> ImageDownloadManager.bitmapCache.size() == 0);
    }

    @Test
    public void resetResetsEveryPartThatListens() throws Exception {
        // Armed first so that the reset has start alarms to cancel.
        scheduleStartAlarms();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) sdkContext.getSystemService(Context.ALARM_SERVICE));
        try {
            // A user id is set and its request awaited, so the reset has stored state to forget.
            int before = SdkHarness.server.getInstanceRequests().size();
            SdkHarness.api.setUserId("system-test-reset-user", true);
            awaitRequest(before, "user id sent", request -> request.has("last_user_id")
                    && "system-test-reset-user".equals(request.get("last_user_id").getAsString()));
            NotificationFactory.reset(app);
            awaitEvent(EventType.API_RESET, arg -> true);
            // The SDK's answer to getLastUserId shows the id it keeps after the reset.
            SdkHarness.await("user id forgotten", () -> UserTest.lastUserId(SdkHarness.api)[0] == null);
            // Alarms are matched by the action of the intent saved in their PendingIntent.
            SdkHarness.await("start alarms cancelled", () -> alarms.getScheduledAlarms().stream()
                    .noneMatch(alarm -> START_ALARMS.contains(shadowOf(alarm.operation).getSavedIntent().getAction())));
            // The settings were cleared, so a date change finds a settings check due.
            int sent = SdkHarness.server.getInstanceRequests().size();
            app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            awaitRequest(sent, "settings check after the reset", request -> true);
            // get(sent) is the first request after the date change; awaitRequest above has made
            // sure it exists.
            assertFalse(SdkHarness.server.getInstanceRequests().get(sent).has("config_time"));
        } finally {
            // What the next start of the app would schedule again.
            scheduleStartAlarms();
        }
    }

    @Test
    public void uncaughtFailureOfAnSdkThreadReachesTheAppHooks() throws Exception {
        assertFalse("crash mode exits the process", NotifyFacade.getContextHolder().debugMode);
        // Copy-on-write lists, because the hooks are called on the SDK's worker thread while the
        // test thread reads them.
        List<Throwable> listened = new CopyOnWriteArrayList<>();
        List<Throwable> forwarded = new CopyOnWriteArrayList<>();
        NotificationFactory.setUncaughtExceptionListener((thread, error) -> listened.add(error));
        UnhandledExceptions.callback = forwarded::add;
        RuntimeException failure = new RuntimeException("system-test failure");
        try {
            // The failure is thrown inside a task on the SDK's background worker, so no caller can
            // catch it.
            NotifyFacade.initialize(app).getBackgroundWorker().execute(() -> {
                throw failure;
            });
            SdkHarness.await("failure handed on", () -> forwarded.contains(failure));
            // The app's listener must have seen this exact failure exactly once by the time it was
            // handed on.
            assertEquals(Arrays.asList(failure), listened);
        } finally {
            // Both hooks are cleared so that later tests in this JVM do not call into these lists.
            NotifyFacade.getModule().uncaughtListener = null;
            UnhandledExceptions.callback = null;
        }
    }

    /** The arguments of the recorded messages of the type, oldest first. */
    private static List<Object> events(EventType type) {
        // Messages are matched by what against the type's ordinal; arguments are copied out under
        // the lock, so callers get a snapshot while the listener keeps adding.
        List<Object> args = new ArrayList<>();
        synchronized (seen) {
            for (Message message : seen) {
                if (message.what == type.ordinal()) {
                    args.add(message.obj);
                }
            }
        }
        return args;
    }

    private static void awaitEvent(EventType type, Predicate<Object> argument) throws Exception {
        // Any recorded argument that matches ends the wait, including one recorded earlier in the
        // same test.
        SdkHarness.await(type.name(), () -> events(type).stream().anyMatch(argument));
    }

    private static void awaitRequest(int after, String what, Predicate<JsonObject> request) throws Exception {
        SdkHarness.await(what, () -> {
            List<JsonObject> requests = SdkHarness.server.getInstanceRequests();
            // Only requests after the given count are checked; for example, with after 3 and five
            // requests, only the fourth and fifth are tested.
            return requests.subList(after, requests.size()).stream().anyMatch(request);
        });
    }

    /** Schedules the alarms the settings service and the event manager arm at start, as they do. */
    private void scheduleStartAlarms() {
        for (String action : START_ALARMS) {
            AlarmReceiver.Builder builder = NotifyFacade.getComponent(app).getAlarmManager().createBuilder();
            builder.intent.setAction(action);
            // The token check alarm carries PERIODIC as its kind, as the test of the fired events
            // expects a kind.
            if (action.equals(EventType.GCM_REFRESH_TOKEN.name())) {
                builder.putExtra("gcm_token_check_type", AlarmType.PERIODIC.name());
            }
            builder.repeating = true;
            // Each alarm repeats with a 86_400_000 ms (24 h) timeout.
            builder.setTimeoutMillis(86_400_000L).schedule();
        }
    }
}
