/*
 * Base for notification API requests sent to the host from the API config in the context holder.
 * Every request posts gzipped JSON to the path "api/<method name>", and the request data is
 * serialized to JSON unless it is ConstantRequestData, which gives an empty body. Static helpers
 * fill JSONObject bodies: optional ones skip null values, and required ones log and throw.
 * Overloads of both helpers first look the name up in a KeyValueStore, and a stored value there
 * wins over the given one.
 */
package lanrabex.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import lanrabex.core.AppInstance;
import lanrabex.core.KeyValueStore;
import lanrabex.data.RequestData;
import lanrabex.data.SerializedRequestData;
import lanrabex.annotation.JsonParser;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public abstract class NotifyApiRequestBase<T extends NotifyApiResponseBase> extends RequestBase<T> {
    /**
     * Held for subclasses; its context is what the superclass constructor receives.
     */
    public final AppInstance environment;
    public final RequestData requestData;

    public NotifyApiRequestBase(@NonNull AppInstance environment,
                                @NonNull NetworkManager networkManager,
                                @NonNull NotifyModule.ContextHolder contextHolder,
                                @NonNull RequestData requestData) {
        super(environment.getContext(), networkManager, contextHolder);
        this.environment = environment;
        this.requestData = requestData;
    }

    @Override
    public final boolean postGzipData() {
        return true;
    }

    @Override
    public final boolean postJsonData() {
        return true;
    }

    @NonNull
    @Override
    public final String getApiPath() {
        // Locale.US keeps the formatting independent of the device locale; a method name
        // "instance/7/inapp" gives "api/instance/7/inapp".
        return String.format(Locale.US, "%s/%s", "api", getMethodName());
    }

    @Override
    public final RequestData getRequestData() {
        return requestData;
    }

    @NonNull
    @Override
    public final String getApiHost() {
        // All subclasses use the host of the API config in the context holder, read on every call.
        return contextHolder.apiConfig.getApiHost();
    }

    @Override
    public final SerializedRequestData getSerializedData() throws JsonParseException {
        // Constant requests carry no serialized body
        if (requestData instanceof ConstantRequestData) {
            // An empty string rather than null, so callers still get a SerializedRequestData
            // object.
            return new SerializedRequestData("");
        }

        return new SerializedRequestData(JsonParser.toJson(requestData));
    }

    public static void putOptional(@NonNull JSONObject json, @NonNull String name, @Nullable Object value) throws JSONException {
        // A null value leaves the key absent instead of writing a JSON null.
        if (value == null) return;
        json.put(name, value);
    }

    public static void putRequired(@NonNull JSONObject json, @NonNull String name, @Nullable Object value) throws JSONException {
        if (value != null) {
            json.put(name, value);
        } else {
            // Only the log names the missing argument; the exception message is generic.
            DebugLog.logError("NotifyApiRequestBase", String.format(Locale.US, "Argument %s can't be null", name));
            throw new IllegalArgumentException("Argument can't be null");
        }
    }

    // A value stored under the same name takes precedence over the given one
    public static <T> void putOptional(@NonNull JSONObject json, @NonNull String name, @Nullable Object value, @NonNull Class<T> clazz, @NonNull KeyValueStore keyValueStore) throws JSONException {
        Object valueFromStorage = null;

        // Only String, Long and Integer trigger a store lookup; for any other class
        // valueFromStorage stays null, so the given value is used.
        if (clazz == String.class) {
            valueFromStorage = keyValueStore.getValue(name);
        } else if (clazz == Long.class) {
            valueFromStorage = keyValueStore.getLongValue(name, null);
        } else if (clazz == Integer.class) {
            valueFromStorage = keyValueStore.getIntegerValue(name, null);
        }

        // For example, name "user" with clazz String, "a" stored and value "b" writes "a"; with
        // nothing stored it writes "b"; if both are null nothing is written.
        putOptional(json, name, valueFromStorage != null ? valueFromStorage : value);
    }

    public static <T> void putRequired(@NonNull JSONObject json, @NonNull String name, @Nullable Object value, @NonNull Class<T> clazz, @NonNull KeyValueStore keyValueStore) throws JSONException {
        Object valueFromStorage = null;

        // Same lookup as the optional variant: the store is checked by name and type before the
        // given value is considered.
        if (clazz == String.class) {
            valueFromStorage = keyValueStore.getValue(name);
        } else if (clazz == Long.class) {
            valueFromStorage = keyValueStore.getLongValue(name, null);
        } else if (clazz == Integer.class) {
            valueFromStorage = keyValueStore.getIntegerValue(name, null);
        }

        // If neither the store nor the caller gives a value, putRequired logs and throws
        // IllegalArgumentException, leaving json without the key.
        putRequired(json, name, valueFromStorage != null ? valueFromStorage : value);
    }
}
