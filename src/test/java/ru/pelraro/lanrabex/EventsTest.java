/*
 * Drives the public event API and checks both ends. One end is what the test server received with
 * an OK, read through uploaded and awaitUploaded. The other is what the SDK keeps, read through
 * storedAll and stored, which wrap the asynchronous queryStoredEvents. setUp starts the SDK before
 * each test. Because uploaded matches by name over every event received for the instance,
 * awaitUploaded(n, ...) waits for the n-th arrival of every name, which lets a test order a second
 * round after the first.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationApi.StoredEventListener;

/**
 * Events and legacy properties collected through the public API reach the stand-in server's
 * events endpoint, leave the temporary table only after an OK and are kept as stored events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private NotificationApi api;

    @Before
    public void setUp() throws Exception {
        api = SdkHarness.start();
    }

    @Test
    public void eventsAreUploadedAndKeptAsStoredEvents() throws Exception {
        // Two rounds of the same two events: the first round must arrive before the second is
        // collected, so the server sees each name twice, with numbers 5 and then 7.
        Map<String, String> params = Map.of("screen", "main");
        api.collectEvent("evt_text", "a", params, true);
        api.collectEvent("evt_number", 5, true);
        awaitUploaded(1, "evt_text", "evt_number");
        api.collectEvent("evt_text", "a", params, true);
        api.collectEvent("evt_number", 7, true);
        awaitUploaded(2, "evt_text", "evt_number");

        // A string value is sent as value, and the params map becomes a properties array of
        // name/value objects; the event also carries type user, storage event and the session id.
        JsonObject text = uploaded("evt_text").get(0);
        assertEquals("a", text.get("value").getAsString());
        JsonObject property = text.getAsJsonArray("properties").get(0).getAsJsonObject();
        assertEquals("screen", property.get("name").getAsString());
        assertEquals("main", property.get("value").getAsString());
        assertEquals("user", text.get("type").getAsString());
        assertEquals("event", text.get("storage").getAsString());
        assertTrue("session id sent", text.has("last_session"));
        // A numeric value is not sent as value but folded into sum and count, here sum 5 and count
        // 1 for the first round.
        JsonObject number = uploaded("evt_number").get(0);
        assertFalse(number.has("value"));
        assertEquals(5, number.get("sum").getAsLong());
        assertEquals(1, number.get("count").getAsLong());

        // Stored events fold every arrival of a name, and all their fields are strings in the
        // Bundle; the number event is complete once its count reads "2".
        SdkHarness.await("numbers folded into one stored event", () -> {
            Bundle stored = stored("evt_number");
            return stored != null && "2".equals(stored.getString(StoredEventListener.COUNT));
        });
        Bundle storedNumber = stored("evt_number");
        assertNull(storedNumber.getString(StoredEventListener.VALUE));
        // Sum 12 is 5 + 7, max and min are 7 and 5, and the timestamp equals the last_ts of the
        // second uploaded evt_number.
        assertEquals("12", storedNumber.getString(StoredEventListener.SUM));
        assertEquals("7", storedNumber.getString(StoredEventListener.MAX));
        assertEquals("5", storedNumber.getString(StoredEventListener.MIN));
        assertEquals(uploaded("evt_number").get(1).get("last_ts").getAsString(),
                storedNumber.getString(StoredEventListener.TIMESTAMP));
        // The text event is stored with its value and a count, but with no sum, as its value is
        // not numeric.
        Bundle storedText = stored("evt_text");
        assertEquals("a", storedText.getString(StoredEventListener.VALUE));
        assertEquals("2", storedText.getString(StoredEventListener.COUNT));
        assertNull(storedText.getString(StoredEventListener.SUM));
    }

    @Test
    public void batchesAndPrefixedFormsArriveUnderTheirKeys() throws Exception {
        // An immutable map with a key the legacy mapping renames and one it maps off.
        api.collectEventBatch(Map.of("evb_text", "x", "evb_number", 3,
                "NotifyMessageExpiredTtl", "late", "PushReceivedLandingType", "off"), true);
        // The prefix is joined to each key, giving evo_a and evo_b; the string becomes a value and
        // the number a sum, as the assertions below check.
        api.collectEventObjects("evo_", Map.of("a", "1", "b", 2));
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        // Bundle keys get the prefix too, so k arrives as evd_k.
        api.collectEvent("evd_", bundle, true);
        awaitUploaded(1, "evb_text", "evb_number", "evo_a", "evo_b", "evd_k");

        assertEquals("x", uploaded("evb_text").get(0).get("value").getAsString());
        assertEquals(3, uploaded("evb_number").get(0).get("sum").getAsLong());
        assertEquals("1", uploaded("evo_a").get(0).get("value").getAsString());
        assertEquals(2, uploaded("evo_b").get(0).get("sum").getAsLong());
        assertEquals("v", uploaded("evd_k").get(0).get("value").getAsString());
        // NotifyMessageExpiredTtl with "late" arrives as a PushStatus event valued TtlExpired, and
        // neither legacy key is uploaded under its own name.
        assertTrue(uploaded("PushStatus").stream()
                .anyMatch(event -> event.has("value") && "TtlExpired".equals(event.get("value").getAsString())));
        assertTrue(uploaded("NotifyMessageExpiredTtl").isEmpty());
        assertTrue(uploaded("PushReceivedLandingType").isEmpty());
    }

    @Test
    public void legacyPropertyIsUploadedAsPropertyAndStoredOnce() throws Exception {
        // A property is sent with storage property rather than event; the marker event is
        // collected after it and awaited together with it.
        api.setProperty("evp_level", "one");
        api.collectEvent("evp_marker", true);
        awaitUploaded(1, "evp_level", "evp_marker");
        JsonObject property = uploaded("evp_level").get(0);
        assertEquals("one", property.get("value").getAsString());
        assertEquals("property", property.get("storage").getAsString());
        assertEquals("user", property.get("type").getAsString());

        // Setting the same key again through the batch call must update the stored entry in place:
        // its value becomes "two", and exactly one stored Bundle has the key evp_level.
        api.setPropertyBatch(Map.of("evp_level", "two"));
        api.collectEvent("evp_marker", true);
        awaitUploaded(2, "evp_level", "evp_marker");
        SdkHarness.await("property updated in place", () -> {
            Bundle stored = stored("evp_level");
            return stored != null && "two".equals(stored.getString(StoredEventListener.VALUE));
        });
        assertEquals(1, storedAll().stream().filter(b -> "evp_level".equals(b.getString(StoredEventListener.KEY))).count());
    }

    @Test
    public void eventsStayPendingUntilTheServerAnswersOk() throws Exception {
        // While the server answers ERROR, the upload of evr_first is refused and recorded as
        // refused; the finally block restores the normal answer whether or not the wait succeeded.
        SdkHarness.server.setEventsStatus("ERROR");
        try {
            api.collectEvent("evr_first", "r", true);
            SdkHarness.await("refused upload", () -> SdkHarness.server.getRefusedEvents(api.getInstanceId())
                    .stream().anyMatch(event -> "evr_first".equals(event.get("name").getAsString())));
        } finally {
            SdkHarness.server.setEventsStatus(null);
        }
        api.collectEvent("evr_second", true);
        // evr_first arrives with OK alongside evr_second, so it stayed pending after the refusal;
        // its stored count of "1" shows the refused attempt did not add a second occurrence.
        awaitUploaded(1, "evr_first", "evr_second");
        SdkHarness.await("stored once", () -> stored("evr_first") != null);
        assertEquals("1", stored("evr_first").getString(StoredEventListener.COUNT));
    }

    @Test
    public void invalidInputIsRejected() throws Exception {
        // Each of these three entry points refuses an empty key at once with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> api.collectEvent(""));
        assertThrows(IllegalArgumentException.class, () -> api.setProperty("", "v"));
        assertThrows(IllegalArgumentException.class, () -> api.collectEventParams("", Map.of("a", "b")));

        // The key is 4 + 97 = 101 characters and the values below are 201 characters, one past
        // what longestKey shows is accepted: 4 + 96 = 100 characters with a 200-character value.
        String tooLongKey = "evi_" + "k".repeat(97);
        api.collectEvent(tooLongKey, true);
        api.collectEvent("evi_long_value", "v".repeat(201), true);
        api.collectEvent("evi_long_param", "v", Map.of("p", "v".repeat(201)), true);
        // One over-long value in a batch keeps its valid entry evi_batch_ok from being uploaded as
        // well, per the check below.
        api.collectEventBatch(Map.of("evi_batch_ok", 1, "evi_batch_long", "v".repeat(201)), true);
        api.collectEvent("PushReceivedType", "off", true);
        String longestKey = "evi_" + "k".repeat(96);
        api.collectEvent(longestKey, "v".repeat(200), true);
        // The accepted event marks the point after which the earlier rejected events are checked
        // as absent.
        awaitUploaded(1, longestKey);

        for (String key : new String[] {tooLongKey, "evi_long_value", "evi_long_param", "evi_batch_ok",
                "evi_batch_long", "PushReceivedType"}) {
            assertTrue(key, uploaded(key).isEmpty());
        }
    }

    /** The events of that name the stand-in received with an OK, in arrival order. */
    private List<JsonObject> uploaded(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject event : SdkHarness.server.getEvents(api.getInstanceId())) {
            if (name.equals(event.get("name").getAsString())) {
                list.add(event);
            }
        }
        return list;
    }

    /**
     * Waits until each name has at least count arrivals; one name reaching its count does not end
     * the wait while another still lags.
     */
    private void awaitUploaded(int count, String... names) throws Exception {
        SdkHarness.await(String.join(", ", names) + " uploaded", () -> {
            for (String name : names) {
                if (uploaded(name).size() < count) {
                    return false;
                }
            }
            return true;
        });
    }

    private List<Bundle> storedAll() throws Exception {
        // The latch bridges the asynchronous query callback; the wait is bounded at 20 seconds,
        // and a null list fails the test.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<List<Bundle>> result = new AtomicReference<>();
        api.queryStoredEvents(events -> {
            result.set(events);
            done.countDown();
        });
        assertTrue("stored events answered", done.await(20, TimeUnit.SECONDS));
        assertTrue("stored events answered with a list", result.get() != null);
        return result.get();
    }

    /**
     * Returns the first stored Bundle whose KEY equals the key, or null when none does.
     */
    private Bundle stored(String key) throws Exception {
        for (Bundle bundle : storedAll()) {
            if (key.equals(bundle.getString(StoredEventListener.KEY))) {
                return bundle;
            }
        }
        return null;
    }
}
