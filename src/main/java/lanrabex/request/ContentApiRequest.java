package lanrabex.request;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import lanrabex.annotation.JsonParser;
import lanrabex.data.SerializedRequestData;
import lanrabex.provider.DiskCache;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.requests.response.ContentApiResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;

/**
 * Downloads a content resource (an image) from its full URL with GET; the body is stored in the
 * disk cache under the URL and handed on as the response's stream.
 */
public final class ContentApiRequest extends ConstantRequestBase<ContentApiResponse> {
    private static final String TAG = "ContentApiRequest";

    /**
     * The resource's URL and the id of the message that wants it; the same object as requestData.
     */
    @NonNull
    public final ConstantRequestData resource;

    @NonNull
    public final Lazy<DiskCache> diskCache;

    public ContentApiRequest(@NonNull Context context,
                             @NonNull NetworkManager networkManager,
                             @NonNull NotifyModule.ContextHolder contextHolder,
                             @NonNull Lazy<DiskCache> diskCache,
                             @NonNull String url,
                             @NonNull String messageId) {
        // The URL and message id are wrapped once; that one object serves as both resource and the
        // request data.
        this(context, networkManager, contextHolder, diskCache, new ConstantRequestData(url, messageId));
    }

    /**
     * Rebuilds the request from its JSON form, as produced by getSerializedData.
     */
    public ContentApiRequest(@NonNull Context context,
                             @NonNull NetworkManager networkManager,
                             @NonNull NotifyModule.ContextHolder contextHolder,
                             @NonNull Lazy<DiskCache> diskCache,
                             @NonNull SerializedRequestData requestData) {
        // Parsed before the superclass runs, so both the base request and resource hold the same
        // parsed object.
        this(context, networkManager, contextHolder, diskCache, JsonParser.fromJson(requestData.data, ConstantRequestData.class));
    }

    private ContentApiRequest(@NonNull Context context,
                              @NonNull NetworkManager networkManager,
                              @NonNull NotifyModule.ContextHolder contextHolder,
                              @NonNull Lazy<DiskCache> diskCache,
                              @NonNull ConstantRequestData resource) {
        super(context, networkManager, contextHolder, resource);
        this.resource = resource;
        this.diskCache = diskCache;
    }

    @NonNull
    @Override
    public String getApiNameForStatistics() {
        return "content";
    }

    /**
     * Keeps the raw body: it goes through the disk cache, or stays in memory when the cache
     * refuses the entry.
     */
    @NonNull
    @Override
    public ContentApiResponse parseResponse(@NonNull InputStream stream) throws IOException {
        // The whole body is read into memory first, so it can still be served if caching fails.
        final byte[] bytes = RequestBase.readBytes(stream);
        InputStream content = null;
        // The entry is keyed by the full URL; a null editor skips caching.
        final DiskCache.Editor editor = diskCache.get().put(resource.getUrl());
        if (editor != null) {
            try {
                // The stream is closed before commit, so every byte is written when the entry is
                // stored.
                try (OutputStream output = editor.getStream()) {
                    output.write(bytes);
                }
                // commit may return null; the bytes in memory are used then.
                content = editor.commit();
            } catch (IOException e) {
                DebugLog.warn(TAG, "failed to cache %s: %s", resource.getUrl(), e);
                // A failed write drops the partial entry; the response still gets the bytes from
                // memory.
                editor.abort();
            }
        }
        final ContentApiResponse response = new ContentApiResponse();
        // A stream is always set; when it comes from the cache it reads the stored file and must
        // be closed.
        response.setContent(content != null ? content : new ByteArrayInputStream(bytes));
        return response;
    }

    /**
     * Content is not JSON; the text is kept as the response's stream.
     */
    @Override
    public ContentApiResponse parseJsonAnswer(String answer) {
        final ContentApiResponse response = new ContentApiResponse();
        // The text is encoded as UTF-8, e.g. "é" becomes two bytes.
        response.setContent(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
        return response;
    }
}
