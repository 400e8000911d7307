/*
 * Base for requests whose whole target comes from a fixed ConstantRequestData object. The URL held
 * there is used both as the request URL and as the method name, and no API host is given. The body
 * is that same request data serialized to JSON, so a subclass only needs to define response
 * handling.
 */
package lanrabex.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import lanrabex.data.RequestData;
import lanrabex.data.SerializedRequestData;
import lanrabex.annotation.JsonParser;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public abstract class ConstantRequestBase<T extends ResponseBase> extends RequestBase<T> {
    /**
     * Fixed at construction and public; every URL and body getter below reads it.
     */
    public final ConstantRequestData requestData;

    public ConstantRequestBase(
            @NonNull Context context,
            @NonNull NetworkManager networkManager,
            @NonNull NotifyModule.ContextHolder contextHolder,
            @NonNull ConstantRequestData requestData) {
        super(context, networkManager, contextHolder);
        this.requestData = requestData;
    }

    @Override
    public final RequestData getRequestData() {
        return requestData;
    }

    @Nullable
    @Override
    public final String getApiHost() {
        // Null means no separate host is supplied here; the target is taken from requestData's
        // URL.
        return null;
    }

    @Override
    public final String getRequestUrl() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return requestData.getUrl();
    }

    @Override
    public final String getMethodName() {
        // Same value as getRequestUrl, so anything keyed by method name sees the full URL.
        return requestData.getUrl();
    }

    @Override
    public final SerializedRequestData getSerializedData() throws JsonParseException {
        // The exception is declared but not handled here, so serialization failures reach the
        // caller.
        return new SerializedRequestData(JsonParser.toJson(requestData));
    }
}
