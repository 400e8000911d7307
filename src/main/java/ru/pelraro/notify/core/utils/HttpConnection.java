/*
 * Keeps the interceptor, session id and action that ConnectionBuilder used in onBeforeRequest, so
 * the completion report matches that call. The status and the body are read straight from the
 * underlying connection.
 */
package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import ru.pelraro.notify.core.api.NetworkSyncInterceptor;

/**
 * An HTTP exchange opened by {@link ConnectionBuilder}; disconnect() ends it and tells the sync
 * interceptor that the request is complete.
 */
public final class HttpConnection {

    /**
     * HTTP method of a request.
     */
    public enum Method {
        GET,
        POST,
        PUT
    }

    @NonNull
    public final HttpURLConnection connection;

    @Nullable
    public final NetworkSyncInterceptor interceptor;

    public final int requestSessionId;

    @NonNull
    public final NetworkSyncInterceptor.DataRequestAction action;

    public HttpConnection(@NonNull HttpURLConnection connection,
                          @Nullable NetworkSyncInterceptor interceptor,
                          int requestSessionId,
                          @NonNull NetworkSyncInterceptor.DataRequestAction action) {
        this.connection = connection;
        this.interceptor = interceptor;
        this.requestSessionId = requestSessionId;
        this.action = action;
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @NonNull
    public InputStream getInputStream() throws IOException {
        // For an error status this throws IOException; RequestBase.execute reads the stream only
        // after checking for 2xx.
        return connection.getInputStream();
    }

    public void disconnect() {
        // The connection closes first, then the interceptor is told, with size 0. There is no
        // guard, so each call reports completion again.
        connection.disconnect();
        if (interceptor != null) {
            interceptor.onRequestCompleted(requestSessionId, action, 0);
        }
    }
}
