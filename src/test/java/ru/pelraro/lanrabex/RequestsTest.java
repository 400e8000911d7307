/*
 * Tests the SDK's request objects against the StubServer that SdkHarness runs. Each test gets the
 * request factory from NotificationFactory's component after SdkHarness.start(), executes a
 * request synchronously, and checks either the parsed answer or the thrown ServerException. The
 * last test changes the secret in the application meta-data and puts the right one back in a
 * finally block, so the change does not outlive its assertions.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import lanrabex.request.MessageExtras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.utils.ServerException;

/** The request engine against the stand-in back end, through the SDK's own request factory. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /**
     * start() runs first so the SDK is bootstrapped before its component is read; on later calls
     * it only resets this test's meta-data and Android id and returns.
     */
    private static MessageExtras requests() throws Exception {
        SdkHarness.start();
        return (MessageExtras) NotificationFactory.component.messageExtrasDelegate.get();
    }

    @Test
    public void instanceAndEventsRequestsComeBackSuccessful() throws Exception {
        MessageExtras requests = requests();
        NotifyApiResponseBase<?> instance = (NotifyApiResponseBase<?>) requests.instanceApiRequest().execute();
        assertTrue(instance.isSuccessful());
        assertNotNull(instance.getServerTime());
        // The server files the instance under the id the public API reports, so this checks the
        // platform value the request actually sent.
        assertEquals("android", SdkHarness.server.getInstance(SdkHarness.api.getInstanceId()).get("platform").getAsString());
        // With no events to send the upload answers OK locally.
        assertTrue(((NotifyApiResponseBase<?>) requests.eventsApiRequest().execute()).isSuccessful());
    }

    @Test
    public void httpErrorGivesServerExceptionWithItsCode() throws Exception {
        try {
            // The server has no content at this path, so execute() is expected to throw instead of
            // returning an answer; fail is reached only if nothing is thrown.
            requests().contentApiRequest(SdkHarness.server.getBaseUrl() + "content/missing.png", "m-404").execute();
            fail("a 404 must throw");
        } catch (ServerException e) {
            assertEquals(404, e.responseCode);
        }
    }

    @Test
    public void unknownApplicationIsAnUnsuccessfulUndefinedApplicationAnswer() throws Exception {
        MessageExtras requests = requests();
        Application app = RuntimeEnvironment.getApplication();
        // This is the same Bundle SdkHarness.start() installed; the test relies on the SDK reading
        // the secret from it when the request is built.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("lanrabex.secret", "wrong-secret");
        try {
            NotifyApiResponseBase<?> answer = (NotifyApiResponseBase<?>) requests.instanceApiRequest().execute();
            // A wrong secret gives back an answer object rather than an exception, marked
            // unsuccessful and flagged as an undefined application.
            assertFalse(answer.isSuccessful());
            assertTrue(answer.isUndefinedApplicationError());
        } finally {
            metaData.putString("lanrabex.secret", SdkHarness.SECRET);
        }
    }
}
