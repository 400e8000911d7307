/*
 * Checks the core plumbing in two ways. One test registers the only handler for
 * GCM_SERVER_INFO_RECEIVED on the core bus, posts through postAndWait and reads the handler's
 * record straight after. It therefore passes only if postAndWait blocks until the handler has run,
 * on the thread named notify_core_worker. The other test parses an in-app message, writes it back
 * and parses it again, checking that the type and show_count_period survive the round trip.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import lanrabex.annotation.JsonParser;
import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.api.NotifyFacade;

/** The shared plumbing: the core's bus and dispatcher, and the JSON layer. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void postAndWaitReturnsAfterTheBusHandlerRanOnTheCoreThread() throws Exception {
        SdkHarness.start();
        Context context = RuntimeEnvironment.getApplication();
        DispatcherComponent core = NotifyFacade.initialize(context);
        AtomicReference<String> handled = new AtomicReference<>();
        // Nothing in the SDK handles this type, so the test's handler is the only one.
        NotifyFacade.getComponent(context).getBus().register(
                Collections.singletonList(EventType.GCM_SERVER_INFO_RECEIVED), message -> {
                    try {
                        // The 200 ms pause makes an early return from postAndWait visible, because
                        // the assert below would then still see null.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    handled.set(Thread.currentThread().getName() + ":" + EventFactory.getArgument(message));
                    return true;
                });
        core.postAndWait(EventFactory.createMessage(EventType.GCM_SERVER_INFO_RECEIVED, "info"));
        // The expected value is the handler's thread name and the posted argument "info", joined
        // by a colon.
        assertEquals("notify_core_worker:info", handled.get());
    }

    @Test
    public void serializedNamesReadBackWhatWasWritten() throws Exception {
        String json = "{\"type\":\"inapp\",\"metadata\":{\"message_id\":\"core-1\"},\"inapp\":{\"inapp_landing\":\"a1\","
                + "\"show_count_period\":7,\"landing\":{\"a1\":{\"type\":\"activity\",\"activity\":{}}}}}";
        NotifyGcmMessage message = JsonParser.fromJson(json, NotifyGcmMessage.class);
        NotifyGcmMessage again = JsonParser.fromJson(JsonParser.toJson(message), NotifyGcmMessage.class);
        assertEquals(NotifyGcmMessage.MessageType.INAPP, again.requireType());
        // The show_count_period of 7 in the text comes back as a Long after the second parse.
        assertEquals(Long.valueOf(7), again.requireInApp().getShowCountPeriod());
        // The enum constant INAPP is written under its JSON form "inapp", not under its Java name.
        assertTrue(JsonParser.toJson(message).contains("\"type\":\"inapp\""));
    }
}
