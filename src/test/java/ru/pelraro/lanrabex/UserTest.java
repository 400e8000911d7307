/*
 * Tests the user-facing calls of the SDK end to end: user properties reaching the server, the user
 * id being stored and sent with instance requests, device-id tracking adding or leaving out
 * system_id, and activity starts reported as AppOpen events with session data. Each test starts
 * the harness itself through SdkHarness.start. The helpers call and lastUserId turn listener
 * callbacks into blocking answers, using a CountDownLatch with a 30 s limit. lastUserId is also
 * used by SystemEventsTest.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.api.UserPropertyApi;
import ru.pelraro.notify.core.utils.ClientException;

/**
 * User properties, user id, device-id tracking and app sessions, from the public calls to the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void userPropertiesReachThePropertiesEndpoint() throws Exception {
        NotificationApi api = SdkHarness.start();
        // A null error means the listener got onSuccess.
        assertNull(call(listener -> api.setUserProperty(new UserProperty("user_test_single", "one"), listener)).error);
        assertNull(setProperties(api, Arrays.asList(new UserProperty("user_test_first", "two"),
                new UserProperty("user_test_second", "three", Collections.singletonMap("part", "x")))).error);
        // Properties are read back from the server by instance id; only their values are checked.
        Map<String, String> stored = SdkHarness.server.getProperties(api.getInstanceId());
        assertEquals("one", stored.get("user_test_single"));
        assertEquals("two", stored.get("user_test_first"));
        assertEquals("three", stored.get("user_test_second"));
    }

    @Test
    public void userPropertyFailuresReachTheListener() throws Exception {
        NotificationApi api = SdkHarness.start();
        // The server no longer knows the application under the secret of the manifest. Nothing
        // moves Android's clock meanwhile, so no other request is due.
        SdkHarness.server.addApp(SdkHarness.APP_ID, "another-secret", null);
        Result unknownApp;
        try {
            unknownApp = setProperties(api, Collections.singletonList(new UserProperty("user_test_rejected", "x")));
        } finally {
            // Restored before any assertion, so a failing check cannot leave the app unknown to
            // later tests.
            SdkHarness.server.addApp(SdkHarness.APP_ID, SdkHarness.SECRET, null);
        }
        // The assertion message shows the whole error if the code is missing from it.
        assertTrue(String.valueOf(unknownApp.error), unknownApp.error.getMessage().contains("UNDEFINED_APPLICATION"));
        assertFalse(SdkHarness.server.getProperties(api.getInstanceId()).containsKey("user_test_rejected"));

        // An empty list is answered through onFailed with a ClientException.
        assertTrue(setProperties(api, Collections.emptyList()).error instanceof ClientException);
    }

    @Test
    public void userIdIsStoredReturnedAndSentWithTheInstanceRequest() throws Exception {
        NotificationApi api = SdkHarness.start();
        // Taken before the call; the stored login time must fall within 60 s of it.
        long before = System.currentTimeMillis();
        api.setUserId("user-test-id", true);
        Object[] last = lastUserId(api);
        assertEquals("user-test-id", last[0]);
        long time = (Long) last[1];
        assertTrue(time + " vs " + before, Math.abs(time - before) < 60_000);
        JsonObject body = StartTest.awaitInstanceRequest(api, "user-test-id");
        // The instance request carries the same login time the SDK returns locally.
        assertEquals(time, body.get("last_user_login_time").getAsLong());

        // A null id clears both the id and its time.
        api.setUserId(null, false);
        last = lastUserId(api);
        assertNull(last[0]);
        assertNull(last[1]);
        assertFalse(StartTest.awaitInstanceRequest(api, "").has("last_user_login_time"));

        // A null listener is rejected at once rather than answered.
        assertThrows(IllegalArgumentException.class, () -> api.getLastUserId(null));
    }

    @Test
    public void deviceIdTrackingDecidesWhetherTheSystemIdIsSent() throws Exception {
        NotificationApi api = SdkHarness.start();
        // Threads alive before the calls, so that only threads started afterwards are checked at
        // the end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            api.allowDeviceIdTracking(false, true);
            api.setUserId("user-test-untracked", true);
            // With tracking off, the request for this user carries no system_id.
            assertFalse(StartTest.awaitInstanceRequest(api, "user-test-untracked").has("system_id"));

            api.allowDeviceIdTracking(true, false);
            api.setUserId("user-test-tracked", false);
            assertEquals("0123456789abcdef",
                    StartTest.awaitInstanceRequest(api, "user-test-tracked").get("system_id").getAsString());
        } finally {
            // Tracking is turned back on in every case, so later tests see the default.
            api.allowDeviceIdTracking(true, true);
        }
        // The synchronous calls leave no thread of theirs behind.
        SdkHarness.await("sync call threads ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
    }

    @Test
    public void activityStartsOpenSessionsReportedAsAppOpen() throws Exception {
        NotificationApi api = SdkHarness.start();
        openAndClose(api, "lanrabex-user-test://first");
        openAndClose(api, "lanrabex-user-test://second");
        // Slot 0 holds the first deeplink's event, slot 1 the second; a later match overwrites its
        // slot.
        JsonObject[] opens = new JsonObject[2];
        StartTest.awaitUpload("AppOpen events", () -> {
            for (JsonObject event : SdkHarness.server.getEvents(api.getInstanceId())) {
                String value = event.has("value") ? event.get("value").getAsString() : "";
                if ("AppOpen".equals(event.get("name").getAsString()) && value.startsWith("lanrabex-user-test://")) {
                    opens[value.endsWith("first") ? 0 : 1] = event;
                }
            }
            return opens[0] != null && opens[1] != null;
        });
        for (JsonObject open : opens) {
            // Each AppOpen's metadata must equal its last_session.
            assertEquals(open.get("last_session").getAsString(), open.get("metadata").getAsString());
        }
        // The two opens must belong to different sessions.
        assertNotEquals(opens[0].get("metadata"), opens[1].get("metadata"));
    }

    /**
     * Starts and stops an activity opened by the deeplink, once the app is in the background: it
     * goes there 10 s after its last activity stopped.
     */
    private static void openAndClose(NotificationApi api, String deeplink) throws Exception {
        // 11_000 ms is one second past the 10 s delay, so each open starts from the background and
        // begins a new session.
        SdkHarness.advance(11_000);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)));
        controller.create().start();
        controller.stop();
        // Answered on the SDK's thread after the stop, so the 10 s count starts before the clock
        // moves on.
        lastUserId(api);
    }

    /**
     * The outcome of a user property call: the error of onFailed or null for onSuccess, and the
     * thread the listener was called on.
     */
    static final class Result {
        /**
         * Written on the listener's thread and read on the test thread.
         */
        volatile Throwable error;
        volatile String thread;
    }

    static Result setProperties(NotificationApi api, List<UserProperty> properties) throws Exception {
        return call(listener -> api.setUserProperty(properties, listener));
    }

    private static Result call(Consumer<UserPropertyApi.OnResultListener> call) throws Exception {
        // The listener records the outcome and releases the latch from either callback.
        Result result = new Result();
        CountDownLatch done = new CountDownLatch(1);
        call.accept(new UserPropertyApi.OnResultListener() {
            @Override
            public void onSuccess() {
                result.thread = Thread.currentThread().getName();
                done.countDown();
            }

            @Override
            public void onFailed(Throwable error) {
                result.error = error;
                result.thread = Thread.currentThread().getName();
                done.countDown();
            }
        });
        // Fails the test if neither callback arrives within 30 s.
        assertTrue("no answer from the user property call", done.await(30, TimeUnit.SECONDS));
        return result;
    }

    /**
     * getLastUserId's answer: {id, time}.
     */
    static Object[] lastUserId(NotificationApi api) throws Exception {
        // Filled by the callback; the latch wait makes the values visible to the caller.
        Object[] answer = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        api.getLastUserId((userId, updateTime) -> {
            answer[0] = userId;
            answer[1] = updateTime;
            done.countDown();
        });
        assertTrue("no answer from getLastUserId", done.await(30, TimeUnit.SECONDS));
        return answer;
    }
}
