/*
 * Delivers push payloads through SdkHarness and follows each one through the notification bar, the
 * landing screens, the push listener and the events uploaded to the test server. setUp installs a
 * push listener that appends "pushId:STATE" to the static SWITCHES for every NOTIFY_STATE_SWITCH,
 * and awaitCompleted and the landing test read that list. SWITCHES is never cleared, so each test
 * uses its own push ids. Notifications are looked up with the push id as tag and 1 as id.
 * events(pushId) groups uploaded events by the push_id in their metadata and expands folded
 * counts.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lanrabex.events.EventFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.lanrabex.ui.activities.NotifyStartActivity;
import ru.pelraro.notify.core.api.NotifyFacade;

/**
 * Push messages: the token, delivery to the notification bar, the notification's tap, dismiss and
 * button, the landing screen, and the pushes the SDK drops. The logic's states are watched
 * through the app's push listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** "pushId:STATE" of each state switch the push listener was told of. */
    private static final List<String> SWITCHES = Collections.synchronizedList(new ArrayList<>());

    /**
     * The application the pushes are delivered to and the token calls are made with.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkHarness.start();
        app = RuntimeEnvironment.getApplication();
        // Argument 1 of the switch message is the new state, and the listener's id parameter gives
        // the push id.
        NotificationFactory.setPushListener((type, id, message) -> {
            if ("NOTIFY_STATE_SWITCH".equals(type)) {
                SWITCHES.add(id + ":" + EventFactory.getArgument(message, 1));
            }
        });
    }

    @Test
    public void tokenReachesApiAndServerAndIsRenewedAfterDelete() throws Exception {
        // The first token must reach the server's record of this instance as push_token.
        String first = token();
        assertNotNull(first);
        SdkHarness.await("token sent", () -> first.equals(instance().get("push_token").getAsString()));

        // Delete, then refresh: the wait polls getPushToken until the answer differs, then waits
        // for the server to hold the new value.
        NotificationFactory.deletePushToken(app);
        NotificationFactory.refreshPushToken(app);
        SdkHarness.await("new token", () -> !first.equals(token()));
        String second = token();
        SdkHarness.await("new token sent", () -> second.equals(instance().get("push_token").getAsString()));
    }

    @Test
    public void deliveredPushIsReportedAndShownWithItsImagesAndButtons() throws Exception {
        SdkHarness.server.putContent("content/shown-icon.png", SdkHarness.png(8, 8));
        SdkHarness.server.putContent("content/shown-big.png", SdkHarness.png(8, 8));
        String base = SdkHarness.server.getBaseUrl();
        // As the back end sends it: for this instance, with a time to live.
        deliver("{'type':'notification','metadata':{'push_id':'push-shown'},'push_status_required':1,"
                + "'instance_id':'" + instanceId() + "','issue_time':" + System.currentTimeMillis() + ",'ttl':3600000,"
                + "'notification':{'channel_id':'promo','channel_name':'Promotions','landing':{},'use_led':1,'led_color':'#00FF00',"
                + "'toast':{'title':'Sale','content':'Half price','landing':'open_main',"
                + "'icon_url':'" + base + "content/shown-icon.png','big_image_url':'" + base + "content/shown-big.png',"
                + "'buttons':[{'text':'Open','landing':'open_main'},{'text':'Later','landing':'dismiss'}]}}}");

        // The payload's issue_time is now, its ttl is 3600000 ms (one hour) and its instance_id is
        // this instance's, so none of the drop rules apply and the notification appears.
        Notification n = awaitNotification("push-shown");
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", n.extras.getString(Notification.EXTRA_TEXT));
        // channel_id names the channel and use_led turns on its lights; the payload gives no small
        // icon, so the default drawable is expected.
        assertEquals("promo", n.getChannelId());
        assertTrue(notificationManager().getNotificationChannel("promo").shouldShowLights());
        assertEquals(R.drawable.lanrabex_default_icon, n.getSmallIcon().getResId());
        // Each toast button becomes an action, in payload order.
        assertEquals(2, n.actions.length);
        assertEquals("Later", n.actions[1].title.toString());
        // icon_url gives the large icon and big_image_url gives the expanded picture.
        assertNotNull(n.getLargeIcon());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // With push_status_required set, a Delivered status for the push id is expected on the
        // server.
        SdkHarness.await("push status", () -> SdkHarness.server.getPushStatuses().stream()
                .anyMatch(s -> "push-shown".equals(s.get("id").getAsString())
                        && "Delivered".equals(s.get("status").getAsString())));
    }

    @Test
    public void messagesWhileNoListenerIsSetReachTheNextListener() throws Exception {
        // The %s is the push id, and each round of the loop fills it with fresh ids.
        String push = "{'type':'notification','metadata':{'push_id':'%s'},"
                + "'notification':{'landing':{},'toast':{'title':'T','content':'C','landing':'open_main'}}}";
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        for (String id : Arrays.asList("push-queued-1", "push-queued-2")) {
            // Clearing the module's listener directly leaves no listener while the first push of
            // the round is handled; it also drops the listener that setUp installed.
            NotifyFacade.getModule().pushListener = null;
            deliver(String.format(push, id));
            awaitNotification(id);
            // This listener reads the push id from argument 0 of the message rather than from its
            // id parameter.
            NotificationFactory.setPushListener((type, pushId, message) -> {
                if ("NOTIFY_STATE_SWITCH".equals(type)) {
                    seen.add(EventFactory.getArgument(message, 0) + ":" + EventFactory.getArgument(message, 1));
                }
            });
            deliver(String.format(push, id + "-next"));
            awaitNotification(id + "-next");
            // The wait is for a switch of the push handled while no listener was set, which seen
            // can receive only after this listener is installed; the second round checks that this
            // still works after a listener has been set and cleared again.
            SdkHarness.await("queued switches of " + id, () -> seen.stream().anyMatch(s -> s.startsWith(id + ":")));
        }
    }

    @Test
    public void tapStartsTheLandingThroughTheTrampolineAndClosingItCompletes() throws Exception {
        SdkHarness.server.putContent("content/open-landing.png", SdkHarness.png(8, 8));
        // The toast lands on welcome, an activity landing with a template, one dismissing button
        // and a LandingClosed dismiss action; a tap also runs the PushTapped event action.
        deliver("{'type':'notification','metadata':{'push_id':'push-open'},'send_events_immediately':1,"
                + "'notification':{'toast':{'title':'T','content':'C','landing':'welcome',"
                + "'open_actions':[{'name':'PushTapped','type':'event'}]},"
                + "'landing':{'welcome':{'type':'activity','activity':{'template':{'title':'Welcome','content':'Glad',"
                + "'image_url':'" + SdkHarness.server.getBaseUrl() + "content/open-landing.png'},"
                + "'buttons':[{'text':'Go','landing':'dismiss'}],"
                + "'dismiss_actions':[{'name':'LandingClosed','type':'event'}]}}}}}");
        // The content intent targets NotifyStartActivity, which in turn starts the landing screen.
        Intent tap = shadowOf(awaitNotification("push-open").contentIntent).getSavedIntent();
        assertEquals(NotifyStartActivity.class.getName(), tap.getComponent().getClassName());
        // Creating the activity with the saved intent acts as the user's tap.
        Robolectric.buildActivity(NotifyStartActivity.class, tap).create();

        AtomicReference<Intent> started = new AtomicReference<>();
        // Started activities are drained one by one until one carries notification_id push-open,
        // which skips any activity started for other reasons.
        SdkHarness.await("landing started", () -> {
            Intent next = SdkHarness.nextStartedActivity();
            if (next != null && "push-open".equals(next.getStringExtra("notification_id"))) {
                started.set(next);
            }
            return started.get() != null;
        });
        // activity_id names the landing key, welcome.
        assertEquals(NewImageAndTextActivity.class.getName(), started.get().getComponent().getClassName());
        assertEquals("welcome", started.get().getStringExtra("activity_id"));
        // By this point the logic has reported LANDED and the notification has been removed from
        // the bar.
        assertTrue(SWITCHES.contains("push-open:LANDED"));
        assertNull(shadowOf(notificationManager()).getNotification("push-open", 1));

        ActivityController<NewImageAndTextActivity> screen =
                Robolectric.buildActivity(NewImageAndTextActivity.class, started.get()).setup();
        NewImageAndTextActivity landing = screen.get();
        // The title, content and button text come from the landing template and its buttons; the
        // image loads asynchronously, hence the wait.
        assertEquals("Welcome", ((TextView) landing.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Glad", ((TextView) landing.findViewById(R.id.richTextView)).getText().toString());
        assertEquals("Go", ((TextView) landing.findViewById(R.id.button0)).getText().toString());
        SdkHarness.await("landing image", () -> ((ImageView) landing.findViewById(R.id.imageView)).getDrawable() != null);
        // Closing the landing screen is what moves the push to COMPLETED.
        landing.findViewById(R.id.closeButton).performClick();
        awaitCompleted("push-open");
        // The finished screen goes, so that the app is in the background again.
        screen.pause().stop().destroy();
        // The expected events are the landing opened as ACTIVITY, the open action, the InAppStatus
        // Removed status and the dismiss action run on close.
        awaitEvents("push-open", "NotifyMessageLandingOpened/ACTIVITY", "PushTapped", "InAppStatus/Removed", "LandingClosed");
    }

    @Test
    public void dismissRunsTheDismissActionsAndCompletes() throws Exception {
        deliver("{'type':'notification','metadata':{'push_id':'push-dismiss'},'send_events_immediately':1,"
                + "'notification':{'landing':{},'toast':{'title':'T','content':'C','landing':'open_main',"
                + "'dismiss_actions':[{'name':'PushSwiped','type':'event'}]}}}");
        // Sending the delete intent acts as a swipe: it runs dismiss_actions, completes the push
        // and reports PushStatus Dismissed.
        awaitNotification("push-dismiss").deleteIntent.send();
        awaitCompleted("push-dismiss");
        assertNull(shadowOf(notificationManager()).getNotification("push-dismiss", 1));
        awaitEvents("push-dismiss", "PushStatus/Dismissed", "PushSwiped");
    }

    @Test
    public void buttonCallsItsCallbackAndCompletes() throws Exception {
        String callback = SdkHarness.server.getBaseUrl() + "callback/push-button";
        String json = "{'type':'notification','metadata':{'push_id':'push-button'},'send_events_immediately':1,"
                + "'notification':{'landing':{},'toast':{'title':'T','content':'C','landing':'open_main',"
                + "'buttons':[{'text':'Later','landing':'dismiss','actions':[{'name':'" + callback + "','type':'callback'},"
                + "{'name':'LaterPressed','type':'event'}]}]}}}";
        // The app's own messaging service hands the push on through the public entry.
        NotificationFactory.deliverPushMessageIntent(app, "sender", Collections.singletonMap("lanrabex_data", json.replace('\'', '"')));
        // The only button's intent runs both of its actions: the callback URL must be hit exactly
        // once, and LaterPressed must be uploaded.
        awaitNotification("push-button").actions[0].actionIntent.send();
        SdkHarness.await("callback", () -> SdkHarness.server.getCallbackHits("callback/push-button") == 1);
        awaitCompleted("push-button");
        // The button's landing is dismiss, so the notification is gone.
        assertNull(shadowOf(notificationManager()).getNotification("push-button", 1));
        awaitEvents("push-button", "InAppStatus/Removed", "LaterPressed");
    }

    @Test
    public void badPushesAreDroppedWithTheirEvents() throws Exception {
        // The second %s inserts extra top-level fields and is empty for the duplicate case.
        String push = "{'type':'notification','metadata':{'push_id':'%s'},'send_events_immediately':1,%s"
                + "'notification':{'landing':{},'toast':{'title':'T','content':'C','landing':'open_main'}}}";
        // JsonError events carry no push id, so their count is read before the deliveries and
        // compared after.
        long jsonErrors = statusCount("JsonError");
        Map<String, String> foreign = new HashMap<>();
        foreign.put("source", "other");
        // A payload marked with source other and the same push id is delivered first; across the
        // three deliveries of push-bad-dup, exactly one Delivered and one Duplicate are expected.
        foreign.put("lanrabex_data", String.format(push, "push-bad-dup", "").replace('\'', '"'));
        SdkHarness.platform.deliverPush(app, foreign);
        deliver(String.format(push, "push-bad-dup", ""));
        deliver(String.format(push, "push-bad-dup", ""));
        // An instance_id naming another instance is dropped as InstanceNotMatched.
        deliver(String.format(push, "push-bad-instance", "'instance_id':'someone-else',"));
        // issue_time 1000 plus ttl 1000 ends 2000 ms after the epoch, which is long past, so the
        // push is dropped as TtlExpired.
        deliver(String.format(push, "push-bad-ttl", "'issue_time':1000,'ttl':1000,"));
        // Unparseable text, expected to raise the JsonError count.
        deliver("{'type':'notification',");

        awaitEvents("push-bad-dup", "PushStatus/Delivered", "PushStatus/Duplicate");
        awaitEvents("push-bad-instance", "PushStatus/InstanceNotMatched");
        awaitEvents("push-bad-ttl", "PushStatus/TtlExpired");
        SdkHarness.await("json error", () -> statusCount("JsonError") > jsonErrors);
        // events() sorts its list, so Delivered comes before Duplicate whatever the arrival order;
        // the dropped pushes leave no notification.
        assertEquals(Arrays.asList("PushStatus/Delivered", "PushStatus/Duplicate"), events("push-bad-dup"));
        assertEquals(Collections.singletonList("PushStatus/InstanceNotMatched"), events("push-bad-instance"));
        assertEquals(Collections.singletonList("PushStatus/TtlExpired"), events("push-bad-ttl"));
        assertNull(shadowOf(notificationManager()).getNotification("push-bad-instance", 1));
        assertNull(shadowOf(notificationManager()).getNotification("push-bad-ttl", 1));
    }

    /**
     * Payloads are written with single quotes for readability and turned into JSON here, under the
     * lanrabex_data key that these tests deliver with.
     */
    private void deliver(String json) {
        SdkHarness.platform.deliverPush(app, Collections.singletonMap("lanrabex_data", json.replace('\'', '"')));
    }

    private String token() throws Exception {
        AtomicReference<String> token = new AtomicReference<>();
        // The separate flag tells a null token answer apart from no answer yet.
        AtomicReference<Boolean> answered = new AtomicReference<>(false);
        SdkHarness.api.getPushToken(t -> {
            token.set(t);
            answered.set(true);
        });
        SdkHarness.await("token answer", answered::get);
        return token.get();
    }

    private static NotificationManager notificationManager() {
        return SdkHarness.sdkApp().getSystemService(NotificationManager.class);
    }

    /**
     * Polls for the notification posted with tag pushId and id 1, then returns it.
     */
    private static Notification awaitNotification(String pushId) throws Exception {
        AtomicReference<Notification> found = new AtomicReference<>();
        SdkHarness.await("notification " + pushId, () -> {
            found.set(shadowOf(notificationManager()).getNotification(pushId, 1));
            return found.get() != null;
        });
        return found.get();
    }

    private static void awaitCompleted(String pushId) throws Exception {
        SdkHarness.await(pushId + " completed", () -> SWITCHES.contains(pushId + ":COMPLETED"));
    }

    private static String instanceId() {
        return SdkHarness.api.getInstanceId();
    }

    private static JsonObject instance() {
        return SdkHarness.server.getInstance(instanceId());
    }

    /** "name/value" (or "name") of the uploaded events whose metadata names the push, once a count, sorted. */
    private static List<String> events(String pushId) {
        List<String> list = new ArrayList<>();
        for (JsonObject event : SdkHarness.server.getEvents(instanceId())) {
            JsonElement metadata = event.get("metadata");
            JsonElement id = metadata != null && metadata.isJsonObject() ? metadata.getAsJsonObject().get("push_id") : metadata;
            if (id != null && pushId.equals(id.getAsString())) {
                String name = event.get("name").getAsString() + (event.has("value") ? "/" + event.get("value").getAsString() : "");
                list.addAll(Collections.nCopies(event.get("count").getAsInt(), name));
            }
        }
        Collections.sort(list);
        return list;
    }

    private static void awaitEvents(String pushId, String... expected) throws Exception {
        // Passes once every expected entry is present; extra events do not fail it.
        SdkHarness.await("events of " + pushId, () -> events(pushId).containsAll(Arrays.asList(expected)));
    }

    /** Uploaded PushStatus events of the value, counts summed. */
    private static long statusCount(String value) {
        // Sums the counts of every uploaded PushStatus event with the value, across all push ids.
        long count = 0;
        for (JsonObject event : SdkHarness.server.getEvents(instanceId())) {
            if ("PushStatus".equals(event.get("name").getAsString()) && event.has("value")
                    && value.equals(event.get("value").getAsString())) {
                count += event.get("count").getAsLong();
            }
        }
        return count;
    }
}
