/*
 * connect() returns an HttpConnection carrying the session id and the action it used with the
 * interceptor, so a later disconnect() reports completion under the same id. Every builder shares
 * the static counter, so each connect call gets its own number. The caller owns the returned
 * connection and must disconnect it; RequestBase.execute does this in a finally block. If connect
 * throws after opening, it disconnects the connection itself first.
 */
package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import lanrabex.support.SslSocketFactoryProvider;

import ru.pelraro.notify.core.api.NetworkSyncInterceptor;

/**
 * Opens the HTTP connection of one request: asks the app's sync interceptor first, applies the
 * app's SSL socket factory to https, then sends the method, headers and body.
 */
public final class ConnectionBuilder {

    /**
     * incrementAndGet makes the first id 1. After Integer.MAX_VALUE the ids wrap to negative
     * numbers.
     */
    public static final AtomicInteger requestSessionIds = new AtomicInteger();

    @NonNull
    public final URL url;

    @Nullable
    public final NetworkSyncInterceptor interceptor;

    @Nullable
    public final SslSocketFactoryProvider sslSocketFactoryProvider;

    public ConnectionBuilder(@NonNull URL url,
                             @Nullable NetworkSyncInterceptor interceptor,
                             @Nullable SslSocketFactoryProvider sslSocketFactoryProvider) {
        this.url = url;
        this.interceptor = interceptor;
        this.sslSocketFactoryProvider = sslSocketFactoryProvider;
    }

    /**
     * Sends the request; a null body means a download. Throws ClientException when the
     * interceptor disables the exchange.
     */
    @NonNull
    public HttpConnection connect(@NonNull HttpConnection.Method method,
                                  @NonNull Map<String, String> headers,
                                  @Nullable byte[] body) throws IOException, ClientException {
        // A body marks an upload, even an empty array. Null marks a download, which is what
        // RequestBase.execute passes for GET.
        final NetworkSyncInterceptor.DataRequestAction action = body != null
                ? NetworkSyncInterceptor.DataRequestAction.UPLOAD
                : NetworkSyncInterceptor.DataRequestAction.DOWNLOAD;
        // The id is taken before the interceptor is asked, so a refused request still uses up a
        // number.
        final int requestSessionId = requestSessionIds.incrementAndGet();
        // The size is always reported as 0. On DISABLED no connection is opened, so
        // onRequestCompleted is never called for this id.
        if (interceptor != null && interceptor.onBeforeRequest(requestSessionId, action, 0)
                == NetworkSyncInterceptor.DataExchangeResolution.DISABLED) {
            throw new ClientException("Data exchange disabled by the sync interceptor", ClientException.Type.DEFAULT);
        }
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // It is wrapped before any setup so the catch below can disconnect it, which also reports
        // completion to the interceptor.
        final HttpConnection httpConnection = new HttpConnection(connection, interceptor, requestSessionId, action);
        try {
            if (sslSocketFactoryProvider != null && connection instanceof HttpsURLConnection) {
                final HttpsURLConnection https = (HttpsURLConnection) connection;
                // The provider receives the connection's current factory; a null result keeps that
                // factory.
                final SSLSocketFactory factory = sslSocketFactoryProvider.getSSLFactory(https.getSSLSocketFactory());
                if (factory != null) {
                    https.setSSLSocketFactory(factory);
                }
            }
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // This sends a Content-Length equal to the body size and streams the body instead
                // of buffering it.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
            }
        } catch (IOException | RuntimeException e) {
            // On a failure the connection is closed and the interceptor notified before the same
            // exception is rethrown.
            httpConnection.disconnect();
            throw e;
        }
        return httpConnection;
    }
}
