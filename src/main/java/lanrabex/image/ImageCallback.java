package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * onReady receives null when a download fails, and BatchItemCallback treats null as a failure of
 * its batch.
 */
public interface ImageCallback {

    /**
     * Обратный вызов о загрузке изображения
     * Вызывается при выполении определеных условий, см. {@link ImageDownloadManager#downloadImage(String, ImageCallback, String)}
     * @param receivedBitmap изображение
     */
    void onReady(@Nullable Bitmap receivedBitmap);
}
