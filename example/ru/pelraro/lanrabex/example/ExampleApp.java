package ru.pelraro.lanrabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.lanrabex.SdkHarness;
import ru.pelraro.lanrabex.api.NotificationApi;

/**
 * What an app does with the SDK, run under Robolectric with the stand-in back end and push platform
 * (see README). Start it with {@code mvn -B -q test -Dtest=ExampleApp}; it prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // Android has created the SDK's init provider; the app asks for the API.
        NotificationApi api = SdkHarness.start();
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("installation id: " + api.getInstanceId());
        // Shows that starting the SDK has already registered this installation's id with the
        // server.
        System.out.println("registered on the server: " + SdkHarness.server.getInstanceIds());

        api.collectEvent("example_purchase", 42, Collections.singletonMap("item", "tea"), true);
        // Uploads happen in the background, so this waits until the server has counted the event;
        // printing at once could show an empty map.
        SdkHarness.await("the event upload",
                () -> SdkHarness.server.getEventCounts(api.getInstanceId()).containsKey("example_purchase"));
        System.out.println("events on the server: " + SdkHarness.server.getEventCounts(api.getInstanceId()));

        api.setUserId("example-user", true);
        api.getLastUserId((userId, time) -> System.out.println("last user id: " + userId + " at " + time));
        api.getPushToken(token -> System.out.println("push token: " + token));

        // The push platform delivers a message to the SDK's handler.
        SdkHarness.platform.deliverPush(context, Collections.singletonMap("lanrabex_data",
                "{\"type\":\"notification\",\"metadata\":{\"push_id\":\"example-push\"},\"push_status_required\":1,"
                        + "\"notification\":{\"landing\":{},"
                        + "\"toast\":{\"title\":\"Hello\",\"content\":\"World\",\"landing\":\"open_main\"}}}"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The push is handled in the background, so this waits for a notification; calling get(0)
        // on an empty list would throw.
        SdkHarness.await("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("notification on channel " + shown.getChannelId() + ": "
                + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Waits until the server has recorded at least one push status for the delivered message.
        SdkHarness.await("the push status", () -> !SdkHarness.server.getPushStatuses().isEmpty());
        System.out.println("push statuses on the server: " + SdkHarness.server.getPushStatuses());
    }
}
