/*
 * Listener that createTask adds to each new task. When the task reports, with or without a bitmap,
 * its URL leaves tasksByUrl, so the next request builds a fresh task.
 */
package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public final class CacheRemovalCallback implements ImageCallback {
    public final ImageDownloadManager manager;
    public final String url;

    public CacheRemovalCallback(ImageDownloadManager manager, String url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public final void onReady(@Nullable Bitmap bitmap) {
        manager.tasksByUrl.remove(url);
    }
}
