/*
 * Coordinates image loading, with at most one ImageDownloadTask per URL kept in tasksByUrl;
 * callers attach ImageCallback listeners to these tasks. createTask builds the shared static
 * BitmapLruCache on first use and adds a CacheRemovalCallback, which drops the map entry when the
 * task reports. downloadBatch groups tasks under a random id in batches, and a BatchItemCallback
 * on each task posts NOTIFY_DOWNLOAD_BATCH. handleMessage routes server action events to a task by
 * request URL, and on low memory it empties the bitmap cache. The three loading entry points each
 * either repost themselves to the dispatcher thread or throw when called from another thread.
 */
package lanrabex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import dagger.Lazy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.inject.Inject;

import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.provider.DiskCache;
import lanrabex.request.MessageExtras;
import lanrabex.actions.StateActionHandler;
import lanrabex.support.DebugLog;
import lanrabex.support.ErrorLog;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public final class ImageDownloadManager implements ContentDownloader, MessageHandler {
    static final String TAG = "NotifyDownloadManagerImpl";

    public final Context context;
    public final EventBus eventBus;
    public final DispatcherComponent dispatcher;
    public final Lazy<StateActionHandler> clientLazy;
    public final Lazy<DiskCache> diskCacheLazy;
    public final MessageExtras messageExtras;
    public final Lazy<EventsStorage> statisticsLazy;
    /**
     * Static, so every manager shares one cache. It stays null until the first createTask, which
     * is why getCachedBitmap and the low-memory branch test it for null.
     */
    public static BitmapLruCache bitmapCache;

    /**
     * Holds one task per URL. CacheRemovalCallback deletes the entry once the task has reported.
     */
    public final HashMap<String, ImageDownloadTask> tasksByUrl = new HashMap<>();
    /**
     * Maps a batch id to the tasks of that batch not yet reported. BatchItemCallback shrinks the
     * list on success and drops the entry on failure.
     */
    public final HashMap<String, List<ImageDownloadTask>> batches = new HashMap<>();

    @Inject
    public ImageDownloadManager(@NonNull Lazy<StateActionHandler> clientLazy, @NonNull MessageExtras messageExtras,
                                @NonNull EventBus eventBus, @NonNull Lazy<DiskCache> diskCacheLazy,
                                @NonNull DispatcherComponent dispatcher, @NonNull Context context,
                                @NonNull Lazy<EventsStorage> statisticsLazy) {
        this.clientLazy = clientLazy;
        this.messageExtras = messageExtras;
        this.eventBus = eventBus;
        this.diskCacheLazy = diskCacheLazy;
        this.dispatcher = dispatcher;
        this.context = context;
        this.statisticsLazy = statisticsLazy;
    }

    @Override
    public final void initialize() {

        // The three server action events are forwarded to tasks, and the low-memory event clears
        // the bitmap cache.
        this.eventBus.register(Arrays.asList(EventType.SERVER_ACTION_FAILURE, EventType.SERVER_ACTION_REMOVED,
                EventType.SERVER_ACTION_RESULT, EventType.APP_ON_LOW_MEMORY), this);

        // Check device storage
        File cacheDir = this.context.getCacheDir();
        long usable = cacheDir.getFreeSpace();
        long size = cacheDir.getTotalSpace();
        // Integer percentage of free space. Example: 5 units free of 64 gives 500 / 64 = 7, which
        // takes the warning branch below.
        long percentFree = usable * 100L / size;
        DebugLog.info(TAG, "Storage %s/%s=%s", usable, size, percentFree);

        if (percentFree <= 10L) { // 10% or less -> warn
            DebugLog.warn(TAG, "Low memory!");

            EventsStorage statistics = this.statisticsLazy.get();
            // Recomputed in floating point and floored. For non-negative values this equals the
            // integer percentage above.
            String percentFreeText = String.format(Locale.US, "%s", (int) Math.floor(usable * 100.0 / size));
            statistics.collectEvent("OnLowStorage", percentFreeText, null, null, 5);

            this.eventBus.post(EventFactory.createMessage(EventType.APP_ON_LOW_STORAGE, (Object) null));
        }
    }

    @Override
    public final boolean handleMessage(@NonNull Message msg) {

        DebugLog.info(TAG, "handle message %s", msg);

        EventType eventType = EventFactory.getEventType(msg, TAG);
        RequestBase request = null;

        // Each server case takes the request from a different place: the message data for a
        // removal, the first argument for a failure, and the response's request for a result.
        switch (eventType) {
            case SERVER_ACTION_REMOVED: {
                request = EventFactory.getData(msg);
                break;
            }
            case SERVER_ACTION_FAILURE: {
                request = EventFactory.getArgument(msg, 0);
                break;
            }

            case SERVER_ACTION_RESULT: {
                ResponseBase response = EventFactory.getData(msg);
                request = response.request;
                break;
            }

            // No request is set in this branch, so after evicting the cache the method returns
            // false.
            case APP_ON_LOW_MEMORY: {
                LruCache bitmapCache = ImageDownloadManager.bitmapCache;
                if (bitmapCache != null) {
                    bitmapCache.evictAll();
                }
            }
        }

        // Handled only when the request has a non-empty URL with a live task. The task's own
        // answer becomes the return value.
        if (request != null && !TextUtils.isEmpty(request.getUrl())) {
            ImageDownloadTask task = this.tasksByUrl.get(request.getUrl());
            return task != null && task.onServerAction(eventType, msg);
        }

        return false;
    }

    @Override
    public final void downloadImage(@NonNull String url, @NonNull ImageCallback callback,
                                       @Nullable String batchUuid) {

        // Must run on the dispatcher thread
        if (!dispatcher.getDispatcher().isCurrentThread()) {
            // Called off the dispatcher thread, the method reposts itself with the same arguments
            // and returns at once. The listener is attached only when that post runs.
            Handler handler = dispatcher.getDispatcher();
            handler.post(() -> {
                downloadImage(url, callback, batchUuid);
            });
            return;
        }

        ImageDownloadTask task = this.tasksByUrl.get(url);
        if (task == null) {
            if (null == batchUuid) {
                callback.toString();
            }

            task = this.createTask(url);
        }

        // Added before loadBitmap, so the listener is already in place for anything the task
        // delivers during that call.
        task.listeners.add(callback);

        try {
            task.loadBitmap(this.messageExtras, this.clientLazy.get(), this.dispatcher);
        } catch (Exception e) {
            // Failures are logged, not thrown, and the listener stays attached to the task.
            ErrorLog.error(TAG, e, "Failed init download %s for %s", url, batchUuid);
        }
    }

    @Override
    public final Bitmap getCachedBitmap(@Nullable String url, @Nullable String batchUuid) {

        // Must run on the dispatcher thread
        if (!dispatcher.getDispatcher().isCurrentThread()) {
            // Unlike downloadImage, this throws instead of reposting, because the bitmap has to be
            // returned synchronously.
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        if (null == url) {
            return null;
        }

        Bitmap cached = ImageDownloadManager.bitmapCache != null ? ImageDownloadManager.bitmapCache.get(url) : null;
        if (cached != null) {
            return cached;
        }

        DebugLog.warn(TAG, "Not found bitmap in cache in %s. All current urls for download: %s",
                url, Arrays.toString(this.tasksByUrl.keySet().toArray()));

        // On a miss, an existing or new task is asked to load and its return value goes straight
        // back to the caller. No caller listener is attached, and an exception yields null.
        ImageDownloadTask task = this.tasksByUrl.get(url);
        if (task == null) {
            task = this.createTask(url);
        }

        try {
            return task.loadBitmap(this.messageExtras, this.clientLazy.get(), this.dispatcher);
        } catch (Exception e) {
            ErrorLog.error(TAG, e, "Failed init download %s for %s", url, batchUuid);
            return null;
        }
    }

    @Override
    @Nullable
    public final String downloadBatch(@NonNull List<String> urls) {

        // Must run on the dispatcher thread
        if (!dispatcher.getDispatcher().isCurrentThread()) {
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        if (urls == null || urls.isEmpty()) {
            DebugLog.info(TAG, "Urls is empty");
            return null;
        }

        String batchUuid = UUID.randomUUID().toString(); // Create random id

        // Keeps drawing ids until one is not already a key, so a new batch never joins a live one.
        while (this.batches.containsKey(batchUuid)) {
            batchUuid = UUID.randomUUID().toString();
            DebugLog.info(TAG, "Found duplicate uuid %s, generate new: %s", batchUuid);
        }

        DebugLog.info(TAG, "Start downloading task %s for urls %s", batchUuid, Arrays.toString(urls.toArray()));

        // Stays true only while every task returns a non-null bitmap from loadBitmap.
        boolean directLoaded = true;

        for (String url : urls) {
            // Empty URLs are skipped. A list of only empty strings creates no batch entry, so the
            // method returns null.
            if (TextUtils.isEmpty(url)) {
                DebugLog.info(TAG, "Url for %s empty", batchUuid);
                continue;
            }

            // Duplicate URLs share one task, which then appears twice in the batch with two
            // BatchItemCallbacks.
            ImageDownloadTask task = this.tasksByUrl.get(url);
            if (task == null) {
                task = this.createTask(url);
            }

            List<ImageDownloadTask> batch = this.batches.get(batchUuid);
            if (batch == null) {
                batch = new ArrayList<>(4);
                this.batches.put(batchUuid, batch);
            }

            batch.add(task);

            ImageCallback callback = new BatchItemCallback(this, batchUuid, task);
            task.listeners.add(callback);
        }

        // Loaded once every task is in the batch: an image that is already cached reports at once,
        // and must not find the batch empty while other images are still to come.
        List<ImageDownloadTask> batch = this.batches.get(batchUuid);
        // Iterates over a copy because a BatchItemCallback fired during loadBitmap removes tasks
        // from the live list.
        for (ImageDownloadTask task : batch == null ? new ArrayList<ImageDownloadTask>() : new ArrayList<>(batch)) {
            Bitmap bitmap = null;

            try {
                bitmap = task.loadBitmap(this.messageExtras, this.clientLazy.get(), this.dispatcher);
            } catch (Exception e) {
                ErrorLog.error(TAG, e, "Failed init download %s for %s", task.url, batchUuid);
            }

            directLoaded &= bitmap != null;
        }

        // Example: two URLs that both return bitmaps give null. If either returns null, the caller
        // gets the id to match against NOTIFY_DOWNLOAD_BATCH.
        if (directLoaded) {
            return null;
        }

        return batchUuid;
    }

    @Nullable
    public final ImageDownloadTask createTask(@NonNull String url) {
        if (ImageDownloadManager.bitmapCache == null) {
            ImageDownloadManager.bitmapCache = new BitmapLruCache();
        }

        // Registers a new task without checking tasksByUrl, so a second call for the same URL
        // replaces the map entry. Callers look the URL up first.
        ImageDownloadTask task = new ImageDownloadTask(url, ImageDownloadManager.bitmapCache, this.diskCacheLazy);
        this.tasksByUrl.put(url, task);
        ImageCallback callback = new CacheRemovalCallback(this, url);
        // Added before any caller listener, so it is the first listener in the task's list.
        task.listeners.add(callback);
        return task;
    }
}
