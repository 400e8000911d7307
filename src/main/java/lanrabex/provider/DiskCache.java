/*
 * Key-to-stream cache. get reads an entry, and put opens an Editor whose stream is written and
 * then committed or aborted. Both get and put may return null.
 */
package lanrabex.provider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.io.OutputStream;

public interface DiskCache {

    @Nullable
    InputStream get(@NonNull String key);

    @Nullable
    Editor put(@NonNull String key);

    interface Editor {

        OutputStream getStream();

        @Nullable
        InputStream commit();

        void abort();
    }
}
