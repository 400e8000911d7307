/*
 * Tests the SDK's start and the settings calls of NotificationFactory through SdkHarness, which
 * starts the SDK once per JVM and hands the same instance to every test, so each test uses its own
 * event keys, user ids and property names. Effects are read back from the StubServer: the
 * registered instance, event counts, instance request bodies and stored properties. The
 * package-private helpers flushEvents, awaitUpload and awaitInstanceRequest poll the server
 * through SdkHarness.await, which advances Android's clock between checks.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lanrabex.core.AppInstance;
import lanrabex.core.PropertyKey;
import lanrabex.support.ColorResolver;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationApiImpl;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.notify.core.api.ApiInjectionTarget;
import ru.pelraro.notify.core.api.NetworkSyncInterceptor;
import ru.pelraro.notify.core.api.NetworkSyncInterceptor.DataExchangeResolution;
import ru.pelraro.notify.core.api.NotifyFacade;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.LogReceiver;

/**
 * The start (Android creates the init provider, the installation is registered with the server)
 * and the configuration calls of NotificationFactory.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersTheInstallationAndReportsTheFirstLaunch() throws Exception {
        // start() returns only once the server holds an instance id, so the registration checks
        // below do not race it.
        NotificationApi api = SdkHarness.start();
        assertTrue(NotificationFactory.initialized.get());
        String id = api.getInstanceId();
        JsonObject instance = SdkHarness.server.getInstance(id);
        assertEquals("android", instance.get("platform").getAsString());
        assertEquals(SdkHarness.APP_ID, instance.get("application_id").getAsString());
        assertEquals(SdkHarness.SECRET, instance.get("secret").getAsString());
        // The token comes from StubPlatformManager; the test only pins its prefix.
        assertTrue(instance.get("push_token").getAsString().startsWith("stub-token-"));
        // 1 because SdkHarness calls enableDebugMode before bootstrap.
        assertEquals(1, instance.get("debug_mode").getAsInt());
        assertTrue(NotifyFacade.isInstalled(NotifyFacade.getModule().contextHolder.context));
        // The upload that carries this new key also carries every earlier event, so once it lands
        // AppFirstLaunch must be on the server.
        flushEvents(api, "StartTestFlush", false);
        assertTrue(SdkHarness.server.getEventCounts(id).containsKey("AppFirstLaunch"));
        // The device as the installation describes it: text properties have no number.
        AppInstance device = ((NotificationApiImpl) api).instanceIdProvider.get();
        assertNull(device.getIntProperty(PropertyKey.TIME_ZONE));
        // The app version is compared with ColorResolver's reading of the same context, so it is
        // checked as a number rather than as text.
        assertEquals(Integer.valueOf(ColorResolver.getAppVersion(device.getContext())), device.getIntProperty(PropertyKey.APP_VERSION));
    }

    @Test
    public void debugParamsOverrideTheInstanceRequestAndLogLinesReachTheReceiver() throws Exception {
        NotificationApi api = SdkHarness.start();
        // The current receiver is saved so the finally block can restore it for later tests.
        LogReceiver previous = lanrabex.support.DebugLog.logReceiver;
        List<String> lines = new CopyOnWriteArrayList<>();
        NotificationFactory.setLogReceiver((level, tag, message) -> lines.add(tag + ": " + message));
        try {
            NotificationFactory.injectApi(new ApiInjectionTarget() { });
            NotificationFactory.setDebugParam("adv_id", "debug-adv-id");
            NotificationFactory.setDebugParam("device_core_count", "64");
            // instance_id cannot be overridden: getDebugParam keeps returning the real
            // installation id below.
            NotificationFactory.setDebugParam("instance_id", "not-writable");
            assertEquals("debug-adv-id", NotificationFactory.getDebugParam("adv_id"));
            assertEquals(api.getInstanceId(), NotificationFactory.getDebugParam("instance_id"));

            api.setUserId("start-test-debug-user", true);
            // The test relies on the new user id sending an instance request; the wait returns the
            // body that carries this id, so the overrides are checked in what was sent.
            JsonObject body = awaitInstanceRequest(api, "start-test-debug-user");
            assertEquals("debug-adv-id", body.get("adv_id").getAsString());
            assertEquals(64, body.get("device_core_count").getAsInt());
            // lines.toString() is the failure message, so the captured log is printed when no line
            // matches.
            assertTrue(lines.toString(), lines.stream().anyMatch(
                    line -> line.startsWith("NotifyApiSettings: ") && line.contains("start-test-debug-user")));
        } finally {
            // Both clearing forms, null and empty, are used; adv_id must read back null
            // afterwards.
            NotificationFactory.setDebugParam("adv_id", null);
            NotificationFactory.setDebugParam("device_core_count", "");
            lanrabex.support.DebugLog.logReceiver = previous;
        }
        assertNull(NotificationFactory.getDebugParam("adv_id"));
    }

    @Test
    public void syncInterceptorIsAskedAroundEachRequestAndCanRefuseIt() throws Exception {
        NotificationApi api = SdkHarness.start();
        List<String> calls = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous interceptor read the current answer, so switching
        // it to DISABLED later changes its reply without replacing it.
        DataExchangeResolution[] resolution = {DataExchangeResolution.ENABLED};
        NotificationFactory.setNetworkSyncInterceptor(new NetworkSyncInterceptor() {
            @Override
            public DataExchangeResolution onBeforeRequest(int id, DataRequestAction action, int callFlags) {
                // The thread name is recorded so calls for the properties request can be told
                // apart from requests running meanwhile on other threads.
                calls.add(Thread.currentThread().getName() + " before " + id + " " + action);
                return resolution[0];
            }

            @Override
            public void onRequestCompleted(int id, DataRequestAction action, int callFlags) {
                calls.add(Thread.currentThread().getName() + " completed " + id + " " + action);
            }
        });
        try {
            // The properties request runs on the thread that calls the listener; other requests
            // may run meanwhile on other threads.
            UserTest.Result allowed = UserTest.setProperties(api,
                    Collections.singletonList(new UserProperty("start_test_sync", "allowed")));
            assertNull(allowed.error);
            List<String> own = new ArrayList<>();
            calls.stream().filter(call -> call.startsWith(allowed.thread + " ")).forEach(own::add);
            // Exactly two calls on that thread: a before for an UPLOAD, then its completion.
            assertEquals(2, own.size());
            assertTrue(own.get(0), own.get(0).endsWith(" UPLOAD"));
            // The completion line equals the before line with the word swapped, so it has the same
            // id and action.
            assertEquals(own.get(0).replace(" before ", " completed "), own.get(1));

            resolution[0] = DataExchangeResolution.DISABLED;
            UserTest.Result refused = UserTest.setProperties(api,
                    Collections.singletonList(new UserProperty("start_test_sync", "refused")));
            // Refusing the exchange surfaces as a ClientException in the listener's result, not as
            // a thrown error.
            assertTrue(String.valueOf(refused.error), refused.error instanceof ClientException);
        } finally {
            // The interceptor field is cleared directly so later tests on the shared SDK are not
            // intercepted.
            NotifyFacade.getModule().settings.syncInterceptor = null;
        }
        // The refused value never reached the server, so the stored property is still the allowed
        // one.
        assertEquals("allowed", SdkHarness.server.getProperties(api.getInstanceId()).get("start_test_sync"));
    }

    /**
     * Collects an event of the given key and waits until the server has it, and with it every
     * event collected before.
     */
    static void flushEvents(NotificationApi api, String key, boolean immediate) throws Exception {
        api.collectEvent(key, immediate);
        awaitUpload(key + " uploaded", () -> SdkHarness.server.getEventCounts(api.getInstanceId()).containsKey(key));
    }

    /**
     * Waits for an events upload. Uploads follow the last one by 60 s of the wall clock, which
     * moving Android's clock does not shorten.
     */
    static void awaitUpload(String what, Callable<Boolean> condition) throws Exception {
        // The 90 s limit leaves room beyond the 60 s wall-clock gap between uploads.
        SdkHarness.await(what, 90_000, 500, condition);
    }

    /**
     * Waits for the instance request that carries the user id and returns it as sent.
     */
    static JsonObject awaitInstanceRequest(NotificationApi api, String userId) throws Exception {
        JsonObject[] body = new JsonObject[1];
        SdkHarness.await("instance request of " + userId, () -> {
            List<JsonObject> requests = SdkHarness.server.getInstanceRequests();
            // Only the newest recorded body is checked each turn; it is kept in the array so the
            // lambda can hand it back to the caller.
            body[0] = requests.get(requests.size() - 1);
            // The has() check guards getAsString against bodies that carry no last_user_id.
            return body[0].has("last_user_id") && userId.equals(body[0].get("last_user_id").getAsString());
        });
        return body[0];
    }
}
