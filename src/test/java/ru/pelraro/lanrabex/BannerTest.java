package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lanrabex.banner.BannerManager;
import lanrabex.banner2.BannerStorage;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.provider.MessageFilter;
import lanrabex.provider.MessageListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;

/**
 * Banners: fetched on their timer with the banner request or pushed, stored, landed while the app
 * is in front, handed to the app's listener through its filter (an app reaches the banner manager
 * through getNotifyManagerDebug(), whose bus takes NOTIFY_MANAGER_BANNER_SHOW and
 * NOTIFY_MANAGER_ICON_ACTION), an icon tap opens its landing and runs its actions, and a newer
 * version or a removal on the server replaces or removes the banner.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /**
     * A banner whose one icon (content/ID-VERSION.png, served here) opens a web link
     * (https://example.org/ID/VERSION) and runs a callback and an event action.
     */
    static String banner(String id, int version) throws Exception {
        String base = SdkHarness.server.getBaseUrl();
        // Each version gets its own icon path, so the stored icon URL shows which version was
        // kept.
        SdkHarness.server.putContent("content/" + id + "-" + version + ".png", SdkHarness.png(4, 4));
        return "{\"type\":\"banner\",\"metadata\":{\"message_id\":\"" + id + "\"},\"send_events_immediately\":1,"
                + "\"banner\":{\"landings\":{"
                + "\"web\":{\"type\":\"weblink\",\"weblink\":{\"url\":\"https://example.org/" + id + "/" + version + "\"}}},"
                + "\"icons\":[{\"landingId\":\"web\",\"icon_url\":\"" + base + "content/" + id + "-" + version + ".png\","
                + "\"open_actions\":[{\"type\":\"callback\",\"name\":\"" + base + "callback/" + id + "\"},"
                + "{\"type\":\"event\",\"name\":\"BannerIconTapped\",\"value\":\"" + id + "\"}]}]}}";
    }

    /**
     * Brings the app to the front (banners land only then) and sets the user banners are fetched
     * for; an app-open fetch is made before the user is set, so it brings none of the test's
     * banners.
     */
    static ActivityController<Activity> foreground(NotificationApi api, String userId) throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Each empty call returns only after everything posted to the dispatcher before it has
        // run. The second call also drains work that the first round posted, so the app-open fetch
        // ends before the user is set.
        DownloadTest.onDispatcher(() -> null);
        DownloadTest.onDispatcher(() -> null);
        api.setUserId(userId, true);
        return activity;
    }

    /** The weblink of the landed banner with the id, or null when none is offered. */
    static String landedLink(BannerManager manager, String id) throws Exception {
        NotifyGcmMessage message = show(manager, id);
        // banner() always builds the landing under "web", so that key holds for every banner here.
        return message == null ? null : message.requireBanner().requireLandings().get("web").getWebLink().getUrl();
    }

    /** Asks the manager for the landed banner with the id, as an app shows its banners. */
    static NotifyGcmMessage show(BannerManager manager, String id) throws Exception {
        AtomicReference<NotifyGcmMessage> shown = new AtomicReference<>();
        // Kept apart from shown because the listener may be called with null when the filter finds
        // nothing. Only the answer ends the wait.
        AtomicReference<Boolean> answered = new AtomicReference<>(false);
        manager.bus.post(EventFactory.createMessage(EventType.NOTIFY_MANAGER_BANNER_SHOW,
                (MessageListener) message -> {
                    shown.set(message);
                    answered.set(true);
                },
                (MessageFilter) messages -> {
                    for (NotifyGcmMessage message : messages) {
                        if (id.equals(message.getTrackingId())) {
                            return message;
                        }
                    }
                    return null;
                }));
        SdkHarness.await("listener called", answered::get);
        return shown.get();
    }

    /** Whether the SDK uploaded the event with the value for the banner with the id. */
    static boolean uploaded(NotificationApi api, String name, String value, String id) {
        for (JsonObject event : SdkHarness.server.getEvents(api.getInstanceId())) {
            // contains(id) matches the id anywhere in the event's JSON, for example in its
            // metadata, not in one set field.
            if (name.equals(event.get("name").getAsString()) && event.has("value")
                    && value.equals(event.get("value").getAsString()) && event.toString().contains(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bannerIsFetchedOnItsTimerShownAndItsIconTapped() throws Exception {
        NotificationApi api = SdkHarness.start();
        String id = "banner-shown";
        BannerManager manager = api.getNotifyManagerDebug().getBannerManager();
        ActivityController<Activity> activity = foreground(api, "banner-user");
        SdkHarness.server.addBanner("banner-user", banner(id, 1));

        // Firing the alarm runs the timed fetch now instead of waiting for its period.
        SdkHarness.fireAlarm("NOTIFY_BANNER_FETCH_DATA");
        AtomicReference<NotifyGcmMessage> shown = new AtomicReference<>();
        // Landing is asynchronous, so the manager is asked again until the banner is offered.
        SdkHarness.await("banner landed", () -> {
            shown.set(show(manager, id));
            return shown.get() != null;
        });
        NotifyGcmMessage.Notification.Icon icon = shown.get().requireBanner().requireIcons()[0];
        assertEquals("web", icon.getLandingId());
        assertEquals("https://example.org/" + id + "/1",
                shown.get().requireBanner().requireLandings().get("web").getWebLink().getUrl());
        // getCachedBitmap must run on the dispatcher thread.
        assertNotNull("icon downloaded with the banner",
                DownloadTest.onDispatcher(() -> api.getNotifyDownloadManager().getCachedBitmap(icon.getIconUrl(), null)));
        // Stored as the SDK reads it back when it starts again.
        SdkHarness.await("banner stored", () -> {
            // A fresh BannerStorage over the same key-value store reads what was persisted, not
            // the manager's copy in memory.
            BannerStorage stored = new BannerStorage(manager.storage.keyValueStore);
            stored.load();
            NotifyBannerLogicData data = stored.entries.get(id);
            return data != null && data.getState() == NotifyLogicStateEnum.LANDED
                    && icon.getIconUrl().equals(data.getMessage().requireBanner().requireIcons()[0].getIconUrl());
        });

        Bundle tap = new Bundle();
        tap.putString("notification_id", id);
        // Selects the landing that the icon points to.
        tap.putString("activity_id", "web");
        manager.bus.post(EventFactory.createMessage(EventType.NOTIFY_MANAGER_ICON_ACTION, tap));
        // Exactly one hit: a single tap runs the callback once.
        SdkHarness.await("icon callback", () -> SdkHarness.server.getCallbackHits("callback/" + id) == 1);
        // A tap does not remove the banner.
        assertNotNull("still offered after the tap", show(manager, id));

        // The web link was opened (reported after the start) and the event action ran.
        SdkHarness.await("banner reported", () -> uploaded(api, "BannerStatus", "Received", id)
                && uploaded(api, "NotifyMessageActivityLinkOpened", "WEBLINK", id)
                && uploaded(api, "BannerIconTapped", id, id));
        // Puts the app in the background again.
        activity.pause().stop().destroy();
    }

    @Test
    public void bannerFromPushIsUpdatedAndRemovedAsTheServerSays() throws Exception {
        NotificationApi api = SdkHarness.start();
        String id = "banner-updated";
        BannerManager manager = api.getNotifyManagerDebug().getBannerManager();
        ActivityController<Activity> activity = foreground(api, "banner-user-2");

        Map<String, String> push = new HashMap<>();
        push.put("lanrabex_data", banner(id, 1));
        SdkHarness.platform.deliverPush(SdkHarness.sdkApp(), push);
        // Nothing is fetched here: the banner arrives only by push under lanrabex_data.
        SdkHarness.await("pushed banner landed", () -> landedLink(manager, id) != null);
        assertEquals("https://example.org/" + id + "/1", landedLink(manager, id));

        // The server offers a newer version: the next fetch replaces the banner.
        SdkHarness.server.addBanner("banner-user-2", banner(id, 2));
        SdkHarness.fireAlarm("NOTIFY_BANNER_FETCH_DATA");
        // The version-2 link shows that the fetched banner replaced the pushed one.
        SdkHarness.await("banner updated", () -> ("https://example.org/" + id + "/2").equals(landedLink(manager, id)));

        // The server stops offering it: the next fetch removes it.
        SdkHarness.server.removeMessage(id);
        SdkHarness.fireAlarm("NOTIFY_BANNER_FETCH_DATA");
        // Waits until show() answers null.
        SdkHarness.await("banner removed", () -> landedLink(manager, id) == null);
        activity.pause().stop().destroy();
    }
}
