package ru.pelraro.lanrabex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import lanrabex.notifyapi.ActivityTrackingModule;
import lanrabex.platform.Installations;
import lanrabex.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.utils.NotifyInitProvider;
import ru.pelraro.notify.core.api.NotifyApiConfig;
import ru.pelraro.notify.core.api.NotifyFacade;
import stubs.backend.StubServer;
import stubs.platform.StubPlatformManager;

/**
 * Starts the SDK the way an app does: the manifest's meta-data names the application, Android
 * creates the SDK's init provider, WorkManager is initialised (its auto-initialiser comes from the
 * app's merged manifest), the back end is the stand-in server and the push platform the stand-in
 * platform manager. The SDK keeps its state in statics, so one SDK serves every test of the JVM:
 * tests use keys and ids of their own. The SDK times its work on the wall clock and posts it on
 * Android's clock, so waiting moves Android's clock along ({@link #await}). Run with
 * -Dlanrabex.log=true to see the SDK's log.
 */
public final class SdkHarness {

    /** Application id registered with the stand-in server and written into the meta-data. */
    public static final String APP_ID = "test-app";

    /** Secret of {@link #APP_ID}. */
    public static final String SECRET = "test-secret";

    public static StubServer server;
    public static StubPlatformManager platform;
    public static NotificationApi api;

    /**
     * Applications whose activity callbacks this harness registered, so each new Robolectric
     * application is registered only once.
     */
    private static final Set<Application> trackedApps = new HashSet<>();

    private SdkHarness() {
    }

    /** Starts the stand-ins and the SDK once per JVM and returns the public API. */
    public static synchronized NotificationApi start() throws Exception {
        if (Boolean.getBoolean("lanrabex.log")) {
            ShadowLog.stream = System.out;
        }
        // Robolectric gives each test a new device: its package manager and settings are set again.
        Application app = RuntimeEnvironment.getApplication();
        // A fresh Bundle on every start, because each test's package manager starts empty. On the
        // first start it must be in place before the provider is created.
        Bundle metaData = new Bundle();
        metaData.putString("lanrabex.application_id", APP_ID);
        metaData.putString("lanrabex.secret", SECRET);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // A device has an Android id; Robolectric's has none until one is set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Every start after the first skips SDK setup and only repairs what this test's new device
        // lost.
        if (api != null) {
            // The SDK tracks the activities of the application it started with: the new one's too.
            if (app != sdkApp() && trackedApps.add(app)) {
                new ActivityTrackingModule(app).registerCallbacks();
            }
            // A device keeps the installation marker the SDK wrote at its first start, while
            // Robolectric drops each test's data folder.
            File marker = Installations.notifyInstallationFile != null ? Installations.notifyInstallationFile
                    : new File(FileUtils.getDataDir(app), "NOTIFY_INSTALLATION");
            // The marker holds the instance id, so the SDK keeps treating the device as the
            // installation the server registered.
            if (!marker.exists()) {
                marker.getParentFile().mkdirs();
                Files.write(marker.toPath(), api.getInstanceId().getBytes(StandardCharsets.UTF_8));
            }
            return api;
        }
        // Android creates the manifest's provider at process start; the provider initializes the SDK.
        ProviderInfo info = app.getPackageManager().getProviderInfo(
                new ComponentName(app, NotifyInitProvider.class.getName()), 0);
        // Created with the manifest's ProviderInfo, so the provider gets the declared authority.
        Robolectric.buildContentProvider(NotifyInitProvider.class).create(info);
        // WorkManager accepts one initialisation per process. This path runs once, because api is
        // set below.
        WorkManager.initialize(app, new Configuration.Builder().build());
        server = new StubServer();
        server.addApp(APP_ID, SECRET, null);
        server.start();
        platform = new StubPlatformManager();
        NotificationFactory.setNotifyApiConfig(NotifyApiConfig.customConfig(server.getBaseUrl()));
        NotificationFactory.setPlatformManagers(platform);
        NotificationFactory.enableDebugMode();
        NotificationFactory.bootstrap(app);
        api = NotificationFactory.get(app);
        // The first settings request waits for the app's first 30 seconds (System.nanoTime, real
        // time), re-posting itself on Android's clock meanwhile.
        await("installation registered", 45_000, 100, () -> !server.getInstanceIds().isEmpty());
        return api;
    }

    /** The application the SDK was started with, which it keeps: Robolectric gives each test a new one. */
    public static Application sdkApp() {
        // The context holder keeps the first application, not the one Robolectric made for the
        // current test.
        return (Application) NotifyFacade.getContextHolder().context.getApplicationContext();
    }

    /** Fires the SDK's alarm with the action as AlarmManager would. */
    public static void fireAlarm(String action) throws Exception {
        AlarmManager alarms = sdkApp().getSystemService(AlarmManager.class);
        // Only the first alarm with this action is sent. Alarms without a PendingIntent are
        // skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                return;
            }
        }
        fail("no alarm " + action);
    }

    /** The next activity the SDK started, which the instrumentation of its application records; or null. */
    public static Intent nextStartedActivity() {
        // Reached by reflection, because only the SDK's own application has the instrumentation
        // that records its started activities.
        Object thread = ReflectionHelpers.getField(sdkApp().getBaseContext(), "mMainThread");
        Instrumentation instrumentation = ReflectionHelpers.callInstanceMethod(thread, "getInstrumentation");
        return ReflectionHelpers.callInstanceMethod(shadowOf(instrumentation), "getNextStartedActivity");
    }

    /** A PNG of the given size, as content for the stand-in server. */
    public static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A fully transparent image. Width and height must both be positive, or BufferedImage
        // throws.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return bytes.toByteArray();
    }

    /** Moves Android's clock forward, running what falls due on the SDK's threads. */
    public static void advance(long millis) {
        // Runs every main-looper task that falls due within the span, in order.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Waits up to 30 seconds for the condition, Android's clock running ten times as fast. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Each turn moves Android's clock 500 ms and sleeps 50 ms. 30 s of wall time thus covers
        // up to about 300 s of Android's clock.
        await(what, 30_000, 500, condition);
    }

    /** Waits as {@link #await(String, Callable)} does, moving Android's clock by a step each turn. */
    public static void await(String what, long timeoutMillis, long stepMillis, Callable<Boolean> condition)
            throws Exception {
        // The deadline is on the wall clock, because the SDK times its work on it.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            advance(stepMillis);
            // A null answer counts as not yet.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            // Lets real time pass and the SDK's background threads run.
            Thread.sleep(50);
        }
        // Reached without a final check, so a condition met after the last turn still fails.
        fail("Timed out waiting for " + what);
    }
}
