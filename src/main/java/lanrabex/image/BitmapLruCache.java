/*
 * In-memory bitmap cache keyed by URL, with its capacity and entry sizes both counted in
 * kilobytes.
 */
package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

public final class BitmapLruCache extends LruCache<String, Bitmap> {
    public BitmapLruCache() {
        super(5120); // 5 MB, measured in kilobytes like sizeOf
    }

    public final int sizeOf(@NonNull String key, @NonNull Bitmap value) {
        // Example: a 100×100 ARGB_8888 bitmap has 40000 bytes, and integer division makes it 39
        // KB. Bitmaps under 1024 bytes count as 0.
        return value.getByteCount() / 1024;
    }

}
