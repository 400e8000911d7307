/*
 * Listener created for each URL in a batch. A null bitmap removes the whole batch from the manager
 * and posts NOTIFY_DOWNLOAD_BATCH with false. A bitmap removes this listener's task from the batch
 * list and posts true once that list is empty.
 */
package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.support.DebugLog;

/**
 * Created once per URL in a batch. The batchUuid field holds the batch id passed by
 * downloadBatch.
 */
public final class BatchItemCallback implements ImageCallback {
    public final ImageDownloadManager manager;
    public final String batchUuid;
    public final ImageDownloadTask task;

    public BatchItemCallback(ImageDownloadManager manager, String batchUuid, ImageDownloadTask task) {
        this.manager = manager;
        this.batchUuid = batchUuid;
        this.task = task;
    }

    @Override
    public final void onReady(@Nullable Bitmap bitmap) {
        if (bitmap == null) {
            // Download error. Remove batch
            manager.batches.remove(batchUuid);
            manager.eventBus.post(EventFactory.createMessage(EventType.NOTIFY_DOWNLOAD_BATCH, batchUuid, false));
        } else {
            List<ImageDownloadTask> tasks = manager.batches.get(batchUuid);
            // The batch may already be gone after an earlier failure. In that case a later success
            // posts nothing, while each later failure posts false again.
            if (tasks != null) {
                // When a URL was listed twice, the task sits twice in the list with two callbacks,
                // and each callback removes one occurrence.
                if (!tasks.remove(task)) {
                    DebugLog.warn(ImageDownloadManager.TAG, "Not found %s in %s", task.url, batchUuid);
                } else {
                    DebugLog.info(ImageDownloadManager.TAG, "Remove %s from %s queue", task.url, batchUuid);
                }

                // Example: with two pending tasks, the first success leaves one and the second
                // empties the list and posts true. The empty entry itself stays in batches.
                if (tasks.isEmpty()) {
                    manager.eventBus.post(EventFactory.createMessage(EventType.NOTIFY_DOWNLOAD_BATCH, batchUuid, true));
                }
            }
        }
    }
}
