package ru.pelraro.notify.core.requests;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import lanrabex.data.RequestData;
import lanrabex.data.SerializedRequestData;
import lanrabex.network.RequestParams;
import lanrabex.support.DebugLog;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * HTTP engine of every server request: builds the URL, sends the body (JSON, gzip-compressed when
 * the subclass asks) with GET when there is none, and parses a 2xx answer into the response.
 */
public abstract class RequestBase<T extends ResponseBase> {
    private static final String TAG = "RequestBase";

    @NonNull
    public final Context context;

    /**
     * The network manager the connection is opened through.
     */
    @NonNull
    public final NetworkManager networkManager;

    @NonNull
    public final NotifyModule.ContextHolder contextHolder;

    public RequestBase(@NonNull Context context,
                       @NonNull NetworkManager networkManager,
                       @NonNull NotifyModule.ContextHolder contextHolder) {
        this.context = context;
        this.networkManager = networkManager;
        this.contextHolder = contextHolder;
    }

    public abstract String getMethodName();

    /**
     * Base URL the API path is appended to; null for requests that hold a full URL.
     */
    @Nullable
    public abstract String getApiHost();

    public abstract RequestData getRequestData();

    public abstract SerializedRequestData getSerializedData() throws JsonParseException;

    public abstract T parseJsonAnswer(String answer) throws JsonParseException;

    @NonNull
    public String getApiPath() {
        return getMethodName();
    }

    /**
     * Name of the request in reported statistics.
     */
    @NonNull
    public String getApiNameForStatistics() {
        return getMethodName();
    }

    @NonNull
    public RequestParams getMethodParams() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return new RequestParams();
    }

    /**
     * Host and API path, followed by the query when there are parameters.
     */
    @NonNull
    public String buildRequestUrl() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final RequestParams params = getMethodParams();
        // baseQuery comes first; each entry is appended after it with '&' when the query is not
        // empty.
        final StringBuilder query = new StringBuilder(params.baseQuery);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            addUrlParam(query, entry.getKey(), entry.getValue());
        }
        if (query.length() == 0) {
            // A null host is formatted as "null", so a request whose getApiHost returns null has
            // to override getRequestUrl or buildRequestUrl.
            return String.format(Locale.US, "%s%s", getApiHost(), getApiPath());
        }
        return String.format(Locale.US, "%s%s?%s", getApiHost(), getApiPath(), query);
    }

    public String getRequestUrl() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return buildRequestUrl();
    }

    /**
     * The request URL, or null when it cannot be built.
     */
    @Nullable
    public String getUrl() {
        try {
            return getRequestUrl();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | IllegalArgumentException e) {
            DebugLog.warn(TAG, "failed to build url of %s: %s", getId(), e);
            return null;
        }
    }

    /**
     * Body of the request; null sends a GET without a body.
     */
    @Nullable
    public byte[] getPostData() throws ClientException {
        return null;
    }

    /**
     * Method used when there is a body.
     */
    @NonNull
    public HttpConnection.Method getHttpMethod() {
        return HttpConnection.Method.POST;
    }

    public boolean postGzipData() {
        return false;
    }

    public boolean postJsonData() {
        return false;
    }

    public String getId() {
        return getRequestData().getId();
    }

    /**
     * Appends name=value, form-encoded, with '&' before it when the query is not empty; a null
     * value is sent empty.
     */
    public static void addUrlParam(@NonNull StringBuilder builder, @NonNull String name, @Nullable String value) throws UnsupportedEncodingException {
        // Example: on "a=1", adding name "b c" with value "x&y" gives "a=1&b+c=x%26y".
        if (builder.length() != 0) {
            builder.append('&');
        }
        builder.append(URLEncoder.encode(name, StandardCharsets.UTF_8.name())).append('=');
        // A null value still writes "name=", so the name is kept.
        if (value != null) {
            builder.append(URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
        }
    }

    /**
     * Sends the request and returns the parsed answer with its request set. A status outside 2xx
     * throws ServerException; the body is built before any connection is made.
     */
    @NonNull
    public T execute() throws NoSuchAlgorithmException, IllegalArgumentException, ClientException, ServerException, IOException {
        // The body is built before anything else, so a ClientException from getPostData stops the
        // request before any connection is opened.
        final byte[] body = getPostData();
        final String url = getRequestUrl();
        // Without a body, GET is used even when getHttpMethod is overridden.
        final HttpConnection.Method method = body == null ? HttpConnection.Method.GET : getHttpMethod();
        final Map<String, String> headers = new HashMap<>();
        byte[] payload = body;
        if (body != null) {
            if (postJsonData()) {
                headers.put("Content-Type", "application/json; charset=UTF-8");
            }
            if (postGzipData()) {
                headers.put("Content-Encoding", "gzip");
                final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                // Closing the gzip stream writes its trailer; the bytes must not be taken before
                // the try block ends. Content-Type, when set, still describes the uncompressed
                // JSON.
                try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
                    gzip.write(body);
                }
                payload = compressed.toByteArray();
            }
        }
        DebugLog.debug(TAG, "%s %s (%s)", method, url, getId());
        final HttpConnection connection = networkManager.getConnectionBuilder(url).connect(method, headers, payload);
        try {
            final int responseCode = connection.getResponseCode();
            // Only 200 to 299 are accepted. Redirects and errors throw, and their body is not
            // read.
            if (responseCode < 200 || responseCode > 299) {
                throw new ServerException(responseCode, String.format(Locale.US, "%s %s: HTTP %d", method, url, responseCode));
            }
            final T response;
            try (InputStream stream = connection.getInputStream()) {
                response = parseResponse(stream);
            }
            response.request = this;
            return response;
        } finally {
            // Runs on success, on a non-2xx answer and on parse failure alike.
            // HttpConnection.disconnect also reports completion to the sync interceptor.
            connection.disconnect();
        }
    }

    /**
     * Turns the answer body into the response; by default the UTF-8 text goes to
     * {@link #parseJsonAnswer(String)}.
     */
    @NonNull
    public T parseResponse(@NonNull InputStream stream) throws IOException {
        // The body is always decoded as UTF-8; a charset in the response headers is not used.
        return parseJsonAnswer(new String(readBytes(stream), StandardCharsets.UTF_8));
    }

    @NonNull
    public static byte[] readBytes(@NonNull InputStream stream) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole answer is kept in memory; reading stops only at end of stream.
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
