package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotificationFactory;

/**
 * Image view of a landing that loads its picture through the library's content downloader
 * (memory cache, disk cache, then the network).
 */
public class NotifyImageView extends AppCompatImageView {
    private static final String TAG = "NotifyImageView";

    @Nullable
    private String imageUrl;

    public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the image at url and shows it once it is ready; a later call for another url wins.
     *
     * @param key id of the message, used only for logging
     */
    public void setImageUrl(@NonNull String url, @Nullable String key) {
        // Recorded before the request, so a result arriving after a newer call can be recognised
        // as stale.
        imageUrl = url;
        // The downloader answers on its dispatcher thread, so the bitmap is set from the view's
        // own thread.
        NotificationFactory.get(getContext()).getNotifyDownloadManager().downloadImage(url,
                bitmap -> post(() -> {
                    // On failure the view keeps the bitmap it already had. A failed stale request
                    // is still logged.
                    if (bitmap == null) {
                        DebugLog.warn(TAG, "Failed to load image %s for %s", url, key);
                    } else if (TextUtils.equals(url, imageUrl)) {
                        setImageBitmap(bitmap);
                    }
                }), key);
    }
}
