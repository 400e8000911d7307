package ru.pelraro.lanrabex.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import lanrabex.banner.InAppManager;
import lanrabex.inapp.InAppStorage;
import lanrabex.inapp.state.InAppWaitingState;
import lanrabex.notifylogic.ProxyNotifyLogic;
import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.SdkHarness;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.lanrabex.ui.views.NotifyImageView;
import ru.pelraro.notify.core.api.NotifyFacade;

/**
 * In-app messages: fetched from the stand-in server (timer, push), fired by collected events, shown
 * in the landing activity, their actions reported and their shows counted.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppTest {

    @Rule
    public final TestName name = new TestName();

    /** The activities a test opened, closed after it so that the app is in the background again. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkHarness.start();
        // Served for the landing's image_url.
        SdkHarness.server.putContent("inapp/picture.png", SdkHarness.png(1, 1));
        // Shows of other messages must not hold these back for the default five minutes.
        SdkHarness.server.putConfig("inapp_global_show_timeout", 1);
        // A fetch needs a user id; a new one drops the in-apps held so far and updates the settings.
        SdkHarness.api.setUserId(user(), true);
        // Waits until the new user has dropped the held in-apps and the 1 ms timeout is in the
        // settings.
        SdkHarness.await("settings applied", () -> manager().apiSettings.get().getInAppGlobalShowTimeout() == 1L
                && manager().logics.isEmpty());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> activity : opened) {
            activity.pause().stop().destroy();
        }
    }

    @Test
    public void fetchedMessageIsShownOnItsTriggerAndCounted() throws Exception {
        // An open activity keeps the app in the foreground while the message is fetched and shown.
        open(Robolectric.buildActivity(Activity.class));
        offer(message("it-show", trigger("it_show_trigger", null)));
        final long before = System.currentTimeMillis();
        // The fetch alarm starts the in-app fetch.
        SdkHarness.fireAlarm("NOTIFY_INAPP_FETCH_DATA");
        awaitWaiting("it-show");
        // Signed as the server checks it: API path, then the parameters, then the instance secret in hex.
        final String instanceId = SdkHarness.api.getInstanceId();
        final String secret = SdkHarness.server.getInstance(instanceId).get("instance_secret").getAsString();
        assertEquals(sha256("/api/instance/" + instanceId + "/inapp" + "user_id" + user() + hex(secret)),
                SdkHarness.server.getLastFetchQuery("inapp").get("signature"));

        SdkHarness.api.collectEvent("it_show_trigger");
        final NewImageAndTextActivity landing = open(Robolectric.buildActivity(NewImageAndTextActivity.class,
                awaitLanding("it-show")));
        assertEquals("Title it-show", ((TextView) landing.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Text it-show", ((TextView) landing.findViewById(R.id.richTextView)).getText().toString());
        assertEquals("Yes it-show", ((TextView) landing.findViewById(R.id.button0)).getText().toString());
        final NotifyImageView image = landing.findViewById(R.id.imageView);
        SdkHarness.await("image shown", () -> image.getDrawable() != null);
        SdkHarness.await("open reported", () -> hits("it-show-open") == 1);
        // The show time is kept in the settings.
        assertTrue("last in-app show kept", manager().apiSettings.get().getLastShowInApp() >= before);

        landing.findViewById(R.id.button0).performClick();
        SdkHarness.await("button reported", () -> hits("it-show-button") == 1);
        // The button dismisses the landing and the message returns to waiting for its trigger.
        awaitWaiting("it-show");
        // The show is stored with the message, as a restart reads it back.
        SdkHarness.await("show stored", () -> {
            // A new storage over the same key-value store reads what was saved, not the manager's
            // in-memory entries.
            final InAppStorage stored = new InAppStorage(manager().storage.keyValueStore);
            stored.load();
            final NotifyInAppLogicData data = stored.entries.get("it-show");
            return data != null && data.getOrCreateFireHandlerData(1).getLastTimestamp() >= before
                    && "Title it-show".equals(data.getMessage().requireInApp().requireLandingMap().get("a1")
                    .getActivity().getTemplate().getTitle());
        });
        // show_count_limit 1 in show_count_period: the show was counted, so it is not shown again.
        SdkHarness.api.collectEvent("it_show_trigger");
        // Once the barrier message waits, the trigger event above has been handled.
        barrier("it-show-barrier");
        assertNull(nextLanding("it-show"));
        // Nothing shown, so no dismiss was reported.
        assertEquals(0, hits("it-show-dismiss"));
    }

    @Test
    public void eventsOtherThanTheTriggerShowNothing() throws Exception {
        open(Robolectric.buildActivity(Activity.class));
        final String miss = message("it-miss", trigger("it_miss_trigger", "wanted") + "," + trigger("it_miss_second", null));
        // Offered as well, so that a fetch (as the app's opening may start) keeps it.
        offer(miss);
        // Delivered by push as well, so it is held without waiting for a fetch.
        deliverInApp(miss);
        awaitWaiting("it-miss");

        // Another event, a trigger with another value, one of the two triggers of mode all.
        SdkHarness.api.collectEvent("it_miss_other");
        SdkHarness.api.collectEvent("it_miss_trigger", "unwanted");
        SdkHarness.api.collectEvent("it_miss_second");
        // The three events above have been handled once the barrier message waits.
        barrier("it-miss-barrier");
        assertNull(nextLanding("it-miss"));
        assertTrue(manager().logics.get("it-miss").currentState instanceof InAppWaitingState);

        // With it_miss_second collected earlier, both triggers of mode all are now met.
        SdkHarness.api.collectEvent("it_miss_trigger", "wanted");
        final NewImageAndTextActivity landing = open(Robolectric.buildActivity(NewImageAndTextActivity.class,
                awaitLanding("it-miss")));
        // Closing reports the dismiss callback, not the button's.
        landing.findViewById(R.id.closeButton).performClick();
        SdkHarness.await("dismiss reported", () -> hits("it-miss-dismiss") == 1);
        assertEquals(0, hits("it-miss-button"));
    }

    @Test
    public void messageDeletedOnTheServerIsRemoved() throws Exception {
        offer(message("it-gone", trigger("it_gone_trigger", null)));
        fetchByPush("fetch-it-gone-1", "it-gone", true);
        SdkHarness.server.removeMessage("it-gone");
        fetchByPush("fetch-it-gone-2", "it-gone", false);
        // Dropped from the stored entries too, not only from the running logics.
        assertFalse(manager().storage.entries.containsKey("it-gone"));
    }

    private <T extends Activity> T open(ActivityController<T> activity) {
        opened.add(activity);
        // setup() takes the activity through create, start and resume, so it is visible.
        return activity.setup().get();
    }

    private static InAppManager manager() {
        return SdkHarness.api.getNotifyManagerDebug().getInAppManager();
    }

    private static int hits(String callback) {
        return SdkHarness.server.getCallbackHits("callback/" + callback);
    }

    /** A trigger event of the given name (and value, unless null). */
    private static String trigger(String name, String value) {
        // Nothing is escaped: name and value must contain no quote or backslash.
        return "{\"name\":\"" + name + "\"" + (value == null ? "" : ",\"value\":\"" + value + "\"") + "}";
    }

    /**
     * An in-app message shown once an hour at most, fired by the trigger events (mode all), whose
     * landing has a picture, open and dismiss callbacks and two buttons.
     */
    private static String message(String id, String triggers) {
        // Joined without a separator, so the base URL must end in "/".
        final String base = SdkHarness.server.getBaseUrl();
        // show_count_period 3600000 ms is 1 h; show_count_limit 1 allows one show in it.
        return "{\"type\":\"inapp\",\"metadata\":{\"message_id\":\"" + id + "\"},\"inapp\":{\"inapp_landing\":\"a1\","
                + "\"timestamp\":1,\"show_count_period\":3600000,\"show_count_limit\":1,\"trigger_events\":[" + triggers + "],"
                + "\"landing\":{\"a1\":{\"type\":\"activity\",\"activity\":{"
                + "\"template\":{\"title\":\"Title " + id + "\",\"content\":\"Text " + id + "\",\"image_url\":\"" + base + "inapp/picture.png\"},"
                + "\"open_actions\":[{\"type\":\"callback\",\"name\":\"" + base + "callback/" + id + "-open\"}],"
                + "\"dismiss_actions\":[{\"type\":\"callback\",\"name\":\"" + base + "callback/" + id + "-dismiss\"}],"
                + "\"buttons\":[{\"landing\":\"dismiss\",\"text\":\"Yes " + id + "\",\"actions\":[{\"type\":\"callback\",\"name\":\"" + base + "callback/" + id + "-button\"}]},"
                + "{\"landing\":\"dismiss\",\"text\":\"No\"}]}}}}}";
    }

    /** Waits until the message waits for its trigger events with its content downloaded. */
    private static void awaitWaiting(String id) throws Exception {
        SdkHarness.await(id + " waiting for events", () -> {
            final ProxyNotifyLogic logic = manager().logics.get(id);
            return logic != null && logic.currentState instanceof InAppWaitingState
                    && ((InAppWaitingState) logic.currentState).contentDownloaded;
        });
    }

    /**
     * Offers and pushes a new in-app message under id and waits until it waits for its events:
     * what was posted before has been handled by then.
     */
    private void barrier(String id) throws Exception {
        // Its trigger is never collected, so the barrier message waits and never shows.
        final String json = message(id, trigger("it_barrier_never", null));
        offer(json);
        deliverInApp(json);
        awaitWaiting(id);
    }

    private static void deliverInApp(String json) {
        // The in-app JSON goes in the push data under lanrabex_data.
        SdkHarness.platform.deliverPush(NotifyFacade.getModule().contextHolder.context,
                Collections.singletonMap("lanrabex_data", json));
    }

    /** Offers the message to this test's user. */
    private void offer(String json) {
        SdkHarness.server.addInApp(user(), json);
    }

    private String user() {
        // A user per test method, so offers and held messages of other tests do not match.
        return "inapp-" + name.getMethodName();
    }

    /** Asks for a fetch with a push of type fetch_content and waits until the message is held or not. */
    private static void fetchByPush(String pushId, String id, boolean held) throws Exception {
        deliverInApp("{\"type\":\"fetch_content\",\"metadata\":{\"push_id\":\"" + pushId + "\"}}");
        // Waits for held true or false, matching whether the fetch kept the message.
        SdkHarness.await(id + (held ? " held" : " dropped"), () -> manager().logics.containsKey(id) == held);
    }

    private static Intent awaitLanding(String id) throws Exception {
        final Intent[] found = new Intent[1];
        SdkHarness.await("landing of " + id, () -> (found[0] = nextLanding(id)) != null);
        return found[0];
    }

    /** The next started landing of the message, skipping other started activities. */
    private static Intent nextLanding(String id) {
        // Consumes every started activity up to the match; skipped ones cannot be found again.
        for (Intent intent = SdkHarness.nextStartedActivity(); intent != null; intent = SdkHarness.nextStartedActivity()) {
            if (id.equals(intent.getStringExtra("notification_id"))
                    && NewImageAndTextActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static String sha256(String text) throws Exception {
        final StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps two digits for each byte: 0x0a gives "0a", and the byte -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String hex(String text) {
        final StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            // No padding: 'a' (0x61) gives "61", but a tab (0x09) gives just "9".
            hex.append(Integer.toHexString(c));
        }
        return hex.toString();
    }
}
