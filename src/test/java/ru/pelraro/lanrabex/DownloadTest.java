package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;


import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.image.ContentDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.notify.core.api.NotifyFacade;

/**
 * The content downloader an app gets from getNotifyDownloadManager(): images come from the
 * stand-in's content, stay in the memory and disk caches, and a failed download reports its error.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** Runs the call on the SDK's dispatcher thread, where the downloader's methods must run. */
    static <T> T onDispatcher(Callable<T> call) throws Exception {
        // A FutureTask hands the result, or the call's exception, back to this thread.
        final FutureTask<T> task = new FutureTask<>(call);
        ((Handler) NotifyFacade.initialize(SdkHarness.sdkApp()).getDispatcher()).post(task);
        // The timeout fails the test with TimeoutException instead of hanging when the dispatcher
        // is stuck.
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void imagesAreDownloadedAndServedFromMemoryThenDisk() throws Exception {
        final NotificationApi api = SdkHarness.start();
        final ContentDownloader downloader = api.getNotifyDownloadManager();
        final String url = SdkHarness.server.getBaseUrl() + "content/download/cached.png";
        // A 7 by 5 image, so swapped width and height would fail the asserts.
        SdkHarness.server.putContent("content/download/cached.png", SdkHarness.png(7, 5));

        final AtomicReference<Bitmap> downloaded = new AtomicReference<>();
        downloader.downloadImage(url, downloaded::set, null);
        SdkHarness.await("image downloaded", () -> downloaded.get() != null);
        assertEquals(7, downloaded.get().getWidth());
        assertEquals(5, downloaded.get().getHeight());

        // The server now serves another image: what comes back is the cached one.
        SdkHarness.server.putContent("content/download/cached.png", SdkHarness.png(3, 3));
        // The same object, not a new decode: it came from the memory cache and not from the
        // changed server content.
        assertSame(downloaded.get(), onDispatcher(() -> downloader.getCachedBitmap(url, null)));

        // Low memory empties the memory cache; the next call decodes the disk copy.
        SdkHarness.sdkApp().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        final AtomicReference<Bitmap> fromDisk = new AtomicReference<>();
        // Trimming may take effect later, so the cache is asked again until another object comes
        // back.
        SdkHarness.await("memory cache emptied", () -> {
            fromDisk.set(onDispatcher(() -> downloader.getCachedBitmap(url, null)));
            return fromDisk.get() != downloaded.get();
        });
        assertNotSame(downloaded.get(), fromDisk.get());
        // Still 7 by 5, not the 3 by 3 image now on the server, so this is the disk copy of the
        // first download.
        assertEquals(7, fromDisk.get().getWidth());
        assertEquals(5, fromDisk.get().getHeight());
    }

    @Test
    public void missingImageFailsItsBatchWhenDoneAndIsDownloadedLater() throws Exception {
        final ContentDownloader downloader = SdkHarness.start().getNotifyDownloadManager();
        final String cached = SdkHarness.server.getBaseUrl() + "content/download/first.png";
        final String missing = SdkHarness.server.getBaseUrl() + "content/download/late.png";
        SdkHarness.server.putContent("content/download/first.png", SdkHarness.png(2, 2));
        final AtomicReference<Bitmap> first = new AtomicReference<>();
        downloader.downloadImage(cached, first::set, null);
        SdkHarness.await("first image downloaded", () -> first.get() != null);

        // The states learn the end of a batch from NOTIFY_DOWNLOAD_BATCH(batch id, ok).
        final AtomicReference<String> batchId = new AtomicReference<>();
        final List<Boolean> outcomes = new CopyOnWriteArrayList<>();
        NotifyFacade.getComponent(SdkHarness.sdkApp()).getBus().register(
                Collections.singletonList(EventType.NOTIFY_DOWNLOAD_BATCH), message -> {
                    // Other batches on the shared bus post the same event type. Only this batch's
                    // outcomes are kept.
                    if (EventFactory.getArgument(message, 0).equals(batchId.get())) {
                        outcomes.add(EventFactory.getArgument(message, 1));
                    }
                    return false;
                });
        onDispatcher(() -> {
            // downloadBatch must run on the dispatcher thread. It returns the id that the batch
            // event carries.
            batchId.set(downloader.downloadBatch(Arrays.asList(cached, missing)));
            return null;
        });
        SdkHarness.await("batch ended", () -> !outcomes.isEmpty());
        // One missing image fails the whole batch, even though the other image is already cached.
        assertEquals("ends once the missing image failed", Boolean.FALSE, outcomes.get(0));

        // The failed download is not kept: once the content is there, the next call gets it.
        SdkHarness.server.putContent("content/download/late.png", SdkHarness.png(2, 3));
        final AtomicReference<Bitmap> late = new AtomicReference<>();
        downloader.downloadImage(missing, late::set, null);
        SdkHarness.await("late image downloaded", () -> late.get() != null);
        // Height 3 is the new content, so the earlier failure left nothing cached for this URL.
        assertEquals(3, late.get().getHeight());
    }
}
