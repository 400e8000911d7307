/*
 * Builds the POST body for instance/<environment id>/pushstatus, reporting a status and timestamp
 * for a push identified by its metadata. Data comes either from a stored JSON copy or from
 * explicit metadata, status and timestamp. The body is encoded as UTF-8 once, kept in postData,
 * and replies are parsed into NotifyPushStatusApiResponse.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import lanrabex.annotation.JsonParser;
import lanrabex.core.AppInstance;
import lanrabex.data.SerializedRequestData;
import lanrabex.request.NotifyApiRequestBase;
import lanrabex.support.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.requests.response.NotifyPushStatusApiResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class PushStatusRequest extends NotifyApiRequestBase {
    /**
     * This field stays null until getPostData first succeeds, and afterwards the cached bytes are
     * returned.
     */
    public byte[] postData;

    public PushStatusRequest(@NonNull AppInstance deviceProperties,
                             @NonNull NetworkManager networkManager,
                             @NonNull NotifyModule.ContextHolder contextHolder,
                             @NonNull SerializedRequestData requestEntity) {
        // Restores the push-status data from its serialized JSON form.
        super(deviceProperties, networkManager, contextHolder, JsonParser.fromJson(requestEntity.data, NotifyPushStatusData.class));
    }

    public PushStatusRequest(@NonNull AppInstance deviceProperties,
                             @NonNull NetworkManager networkManager,
                             @NonNull NotifyModule.ContextHolder contextHolder,
                             @NonNull String metadata,
                             @NonNull String status,
                             long timestamp) {
        super(deviceProperties, networkManager, contextHolder, new NotifyPushStatusData(metadata, status, timestamp));
    }

    @NonNull
    @Override
    public final String getApiNameForStatistics() {
        return "pushstatus";
    }

    @Override
    public final String getMethodName() {
        // For example, an environment id of abc123 gives instance/abc123/pushstatus.
        return String.format("%s/%s/%s", "instance", environment.getId(), "pushstatus");
    }

    @Nullable
    @Override
    public final byte[] getPostData() throws ClientException {
        if (postData == null) {
            JSONObject object = new JSONObject();
            try {
                NotifyPushStatusData notifyPushStatusData = ((NotifyPushStatusData) requestData);
                // An empty id is rejected before any key is written.
                if (!TextUtils.isEmpty(notifyPushStatusData.id)) {
                    // Metadata is sent as a JSON object when it parses, otherwise as a plain string
                    try {
                        // For example, an id of {"a":1} is sent as the object {"a":1}. A plain id
                        // such as abc fails to parse, is logged, and is then sent as the string
                        // "abc".
                        object.put("metadata", new JSONObject(notifyPushStatusData.id));
                    } catch (JSONException ex) {
                        DebugLog.logFormatted(
                                "PushStatusApiRequest",
                                ex,
                                "failed to put meta param %s as json",
                                notifyPushStatusData.id
                        );
                        object.put("metadata", notifyPushStatusData.id);
                    }
                    // ts and status are written only on the valid-metadata branch.
                    object.put("ts", notifyPushStatusData.timestamp);
                    object.put("status", notifyPushStatusData.status);
                } else {
                    DebugLog.logError(
                            "PushStatusApiRequest",
                            String.format(Locale.US, "Argument %s can't be null or empty", "metadata")
                    );
                    // This exception is not caught by the handlers below, so it reaches the caller
                    // unwrapped. postData stays null, so every later call fails the same way.
                    throw new IllegalArgumentException("Argument can't be null or empty");
                }
                postData = object.toString().getBytes("UTF-8");
            } catch (JSONException ex) {
                throw new ClientException(ex);
            } catch (UnsupportedEncodingException ex) {
                throw new ClientException(ex.toString(), ClientException.Type.DEFAULT);
            }
        }
        return postData;
    }

    @Override
    public final ResponseBase parseJsonAnswer(String value) throws JsonParseException {
        // The reply body is parsed into a NotifyPushStatusApiResponse.
        return JsonParser.fromJson(value, NotifyPushStatusApiResponse.class);
    }
}
