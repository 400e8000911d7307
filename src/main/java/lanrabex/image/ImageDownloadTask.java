/*
 * Loads the bitmap for one URL on the dispatcher thread, trying the in-memory LRU cache first,
 * then the disk cache, and finally a content API request run through the state action handler. The
 * loading flag blocks a second load while one is pending. A network result comes back through
 * onServerAction, which matches result, failure and removal messages by URL and hands them to
 * deliverResponse. A finished load ends in notifyReady, which clears the flag and passes the
 * bitmap or null to every registered listener.
 */
package lanrabex.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import dagger.Lazy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import lanrabex.actions.StateActionHandler;
import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.provider.DiskCache;
import lanrabex.request.ContentApiRequest;
import lanrabex.request.MessageExtras;
import lanrabex.support.DebugLog;
import ru.pelraro.lanrabex.requests.response.ContentApiResponse;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public final class ImageDownloadTask {

    private static final String LOG_TAG = "NotifyImageDownloadTask";

    @NonNull
    public final String url;

    @NonNull
    public final LruCache<String, Bitmap> bitmapCache;

    @NonNull
    public final Lazy<DiskCache> streamProvider;

    @NonNull
    public final ArrayList<ImageCallback> listeners = new ArrayList<>();

    /**
     * True from the start of a load until notifyReady runs; while it is set, further loadBitmap
     * calls return null at once.
     */
    public boolean loading;

    /**
     * The BitmapLruCache argument is stored as an LruCache<String, Bitmap>, so BitmapLruCache must
     * be that type or a subtype.
     */
    public ImageDownloadTask(@NonNull String url,
                             @NonNull BitmapLruCache bitmapCache,
                             @NonNull Lazy<DiskCache> streamProvider) {
        this.url = url;
        this.bitmapCache = bitmapCache;
        this.streamProvider = streamProvider;
    }


    @Nullable
    public Bitmap loadBitmap(@NonNull MessageExtras messageExtras,
                             @NonNull StateActionHandler stateActionHandler,
                             @NonNull DispatcherComponent dispatcherComponent)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, MalformedURLException, IllegalArgumentException {
        // The thread check comes before loading is read or set, so a call from the wrong thread
        // changes no state.
        if (!dispatcherComponent.getDispatcher().isCurrentThread()) {
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        // A load is already pending, so the caller gets null and is expected to receive the result
        // through a listener when that load ends.
        if (loading) {
            return null;
        }
        loading = true;

        // A null or empty URL first notifies listeners with null, which clears loading, and only
        // then throws, so waiting listeners still get an answer.
        if (TextUtils.isEmpty(url)) {
            deliverResponse(null);
            throw new IllegalArgumentException("Content url empty");
        }

        Bitmap bitmap = bitmapCache.get(url);
        // A memory-cache hit is returned directly and also reported to listeners.
        if (bitmap != null) {
            notifyReady(bitmap);
            return bitmap;
        }

        final InputStream stream = streamProvider.get().get(url);
        // A disk-cache stream that fails to decode is logged and falls through to the network
        // request. The finally block closes the stream on every outcome, including a successful
        // return.
        if (stream != null) {
            try {
                bitmap = decodeBitmap(stream);
                notifyReady(bitmap);
                return bitmap;
            } catch (IOException e) {
                DebugLog.error(LOG_TAG, e, "Failed convert stream to bitmap for %s", url);
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // No local copy exists, so the request is queued and null is returned while loading stays
        // true; the bitmap arrives later through onServerAction.
        final ContentApiRequest request = messageExtras.contentApiRequest(url, LOG_TAG);
        stateActionHandler.execute(request);

        return null;
    }

    /**
     * Returns true only when the message concerns this task's URL. A result decodes the response
     * content, while a failure or a removal delivers null; any other event type or URL returns
     * false and leaves this task untouched.
     */
    public boolean onServerAction(@NonNull EventType eventType, @NonNull Message message) {
        boolean handled = false;
        switch (eventType) {
            case SERVER_ACTION_RESULT:
                final ResponseBase resultResponse = EventFactory.getArg(message);
                if (!(resultResponse instanceof ContentApiResponse)) {
                    break;
                }
                final ContentApiResponse contentResponse = (ContentApiResponse) resultResponse;
                // The request's resource URL must equal this task's URL exactly. For example, a
                // result for a different image breaks out and returns false.
                if (!((ContentApiRequest) contentResponse.request).resource.getUrl().equals(url)) {
                    break;
                }
                handled = true;
                DebugLog.debug(LOG_TAG, "Success download %s", url);
                deliverResponse(contentResponse);
                break;

            case SERVER_ACTION_FAILURE:
                final RequestBase failureRequest = EventFactory.getArg(message, 0);
                if (!(failureRequest instanceof ContentApiRequest)) {
                    break;
                }
                final ContentApiRequest contentFailureRequest = (ContentApiRequest) failureRequest;
                if (!contentFailureRequest.resource.getUrl().equals(url)) {
                    break;
                }
                DebugLog.debug(LOG_TAG, "Failed download %s", url);
                handled = true;
                deliverResponse(null);
                break;

            case SERVER_ACTION_REMOVED:
                final RequestBase removedRequest = EventFactory.getArg(message);
                if (!(removedRequest instanceof ContentApiRequest)) {
                    break;
                }
                final ContentApiRequest contentRemovedRequest = (ContentApiRequest) removedRequest;
                if (!contentRemovedRequest.resource.getUrl().equals(url)) {
                    break;
                }
                DebugLog.debug(LOG_TAG, "Failed download %s", url);
                handled = true;
                deliverResponse(null);
                break;
        }
        return handled;
    }

    public void deliverResponse(@Nullable ContentApiResponse contentResponse) {
        // A null response or a missing content stream reports null to listeners. Otherwise the
        // stream is decoded and closed in the finally block, whether or not decoding succeeds.
        if (contentResponse == null) {
            notifyReady(null);
            return;
        }

        final InputStream stream = contentResponse.getContent();
        if (stream == null) {
            DebugLog.debug(LOG_TAG, "Not found stream for resource: %s", url);
            notifyReady(null);
            return;
        }

        Bitmap bitmap;

        try {
            bitmap = decodeBitmap(stream);
        } catch (IOException e) {
            DebugLog.error(LOG_TAG, e, "Error when decode bitmap from stream. For url: %s", url);
            notifyReady(null);
            return;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        notifyReady(bitmap);
    }

    public void notifyReady(@Nullable Bitmap bitmap) {
        // Clears loading before calling listeners, so a loadBitmap call made after this point
        // starts a fresh load. Listeners stay registered after being notified.
        loading = false;
        for (ImageCallback listener : listeners) {
            listener.onReady(bitmap);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two tasks are equal when they share a class and a URL; hashCode uses only the URL, which
        // keeps it consistent with this.
        return this == obj || !(obj == null || getClass() != obj.getClass()) && url.equals(((ImageDownloadTask) obj).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @NonNull
    public Bitmap decodeBitmap(@NonNull InputStream stream) throws IOException {
        DebugLog.debug(LOG_TAG, "Decode from stream: %s for url: %s", stream, url);

        final InputStream source = stream;
        // A stream reporting zero available bytes is reset if it supports marks; a file stream is
        // instead closed and reopened from the disk cache; any other stream is decoded as it is.
        if (stream.available() == 0) {
            if (stream.markSupported()) {
                stream.reset();
            } else if (stream instanceof FileInputStream) {
                stream.close();
                stream = streamProvider.get().get(url);
            }
        }
        final Bitmap bitmap = BitmapFactory.decodeStream(stream);
        // Only a reopened stream is closed here; the stream passed in is left for the caller to
        // close.
        if (stream != source) {
            stream.close();
        }
        if (bitmap != null) {
            bitmapCache.put(url, bitmap);
            // The size is logged in KiB, so a byte count of 409600 logs as 400.
            DebugLog.debug(LOG_TAG, "Put bitmap to bitmapCache url %s with size %s", url, bitmap.getByteCount() / 1024);
        } else {
            throw new IOException("Can't decode an image from url: " + url);
        }
        return bitmap;
    }
}
