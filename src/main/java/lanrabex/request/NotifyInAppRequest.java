/*
 * Requests the in-app messages for this app instance, mirroring the banner request apart from
 * names and types. One constructor builds the request data from the installation settings, the app
 * config and the in-apps already held, and the other restores it from serialized JSON. The method
 * path is "instance/<environment id>/inapp", and answers are parsed as NotifyInAppResponse. The
 * POST body holds only the current in-app list, is built on the first getPostData call and is
 * cached for reuse.
 */
package lanrabex.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import lanrabex.core.AppInstance;
import lanrabex.data.SerializedRequestData;
import lanrabex.annotation.JsonParser;

import lanrabex.notifyapi.AppConfig;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.NotifyInAppRequestData;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.lanrabex.requests.response.NotifyInAppResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class NotifyInAppRequest extends NotifySignatureRequest {
    /**
     * Cache for the encoded body; null means it has not been built yet. It is public and mutable,
     * so anything assigned here becomes the body.
     */
    public byte[] postData;

    public NotifyInAppRequest(
            @NonNull AppInstance environment,
            @NonNull NetworkManager networkManager,
            @NonNull AppConfig appConfig,
            @NonNull NotifyModule.ContextHolder contextHolder,
            @NonNull NotifyApiSettings installation,
            @Nullable List<RequestTimestamp> currentInapps) {
        // A null user id or application id is sent as an empty string. The instance secret is
        // passed unchanged.
        super(environment, networkManager, contextHolder, new NotifyInAppRequestData(
                installation.getInstanceSecret(),
                installation.getUserId() == null ? "" : installation.getUserId().first,
                appConfig.getApplicationId() == null ? "" : appConfig.getApplicationId(),
                currentInapps));
    }

    public NotifyInAppRequest(@NonNull AppInstance environment,
                              @NonNull NetworkManager networkManager,
                              @NonNull NotifyModule.ContextHolder contextHolder,
                              @NonNull SerializedRequestData requestData) {
        // Parses the stored JSON back into NotifyInAppRequestData, so a persisted request can be
        // rebuilt.
        super(environment, networkManager, contextHolder, JsonParser.fromJson(requestData.data, NotifyInAppRequestData.class));
    }

    @Override
    public final String getMethodName() {
        // With environment id 7 this yields "instance/7/inapp".
        return String.format(Locale.US, "%s/%s/%s", "instance", environment.getId(), "inapp");
    }

    @NonNull
    @Override
    public final String getApiNameForStatistics() {
        return "inapp";
    }

    @Override
    public final ResponseBase parseJsonAnswer(String sourceString) throws JsonParseException {
        return JsonParser.fromJson(sourceString, NotifyInAppResponse.class);
    }

    @Nullable
    @Override
    public final byte[] getPostData() throws ClientException {
        if (postData == null) {
            // Safe cast in practice: each constructor supplies NotifyInAppRequestData.
            NotifyInAppRequestData notifyInAppRequestData = (NotifyInAppRequestData) requestData;
            Map<String, Object> requestDataMap = new TreeMap<>();
            try {
                // The body carries only "current_inapps"; identity fields of the request data stay
                // out of it.
                requestDataMap.put("current_inapps", notifyInAppRequestData.currentItems);
                postData = JsonParser.toJson(requestDataMap).getBytes(StandardCharsets.UTF_8);
            } catch (JsonParseException e) {
                // Serialization errors leave postData null, so a later call tries again.
                throw new ClientException(e);
            }
        }

        // Repeated calls return the same array without re-serializing.
        return postData;
    }
}
