package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.di.Initializable;

/**
 * ImageDownloadManager requires the dispatcher thread. It re-posts downloadImage onto that thread,
 * and getCachedBitmap and downloadBatch throw IllegalStateException when called from any other
 * thread.
 */
public interface ContentDownloader extends Initializable {

    /**
     * Загрузка изображения
     * Если для указанного адреса нет задачи скачивания - она будет создана,
     * обратный вызов добавляется в список обратных вызовов задачи ({@link ImageDownloadTask#listeners}).
     * Результат передается обратным вызовом {@link ImageCallback#onReady(Bitmap)}
     * @param url урл изображения
     * @param callback обратный вызов
     * @param batchUuid идентификатор группы, используется только для логирования
     * @see ImageDownloadTask
     */
    void downloadImage(@NonNull String url, @NonNull ImageCallback callback, @Nullable String batchUuid);

    /**
     * Получить изображение из кеша.
     * Если нет в кеше - запросит скачивание
     * @param url урл изображения
     * @param batchUuid идентификатор группы, используется только для логирования
     * @see ImageDownloadTask
     */
    @Nullable
    Bitmap getCachedBitmap(@Nullable String url, @Nullable String batchUuid);

    /**
     * Группировка скачивания изображений
     * Когда все изображения группы скачаны, публикуется событие NOTIFY_DOWNLOAD_BATCH
     * с идентификатором группы и true, при ошибке скачивания - с false
     * @param urls Урлы изображений
     * @return Идентификатор группы или null, если список пуст или все изображения уже получены
     */
    @Nullable
    String downloadBatch(@NonNull List<String> urls);

    /**
     * In ImageDownloadManager this subscribes to server-action and low-memory events and checks
     * free space in the cache directory.
     */
    @Override
    void initialize();
}
