/*
 * Requests the banners for this app instance. One constructor restores the request from serialized
 * JSON, and the other builds it from the installation settings, the app config and the banners
 * already held. The method path is "instance/<environment id>/banner", and the answer is parsed as
 * NotifyBannerResponse. The POST body is built lazily, holding only the current banner list, and
 * cached in postData so that later calls reuse the same bytes.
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
import ru.pelraro.lanrabex.requests.NotifyBannerRequestData;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.lanrabex.requests.response.NotifyBannerResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class NotifyBannerRequest extends NotifySignatureRequest {

    /**
     * Null until the first getPostData call, which fills it. It is public and not final, so a
     * value set here is returned as the body as it stands.
     */
    public byte[] postData;

    public NotifyBannerRequest(
            @NonNull AppInstance environment,
            @NonNull NetworkManager networkManager,
            @NonNull NotifyModule.ContextHolder contextHolder,
            @NonNull SerializedRequestData requestData) {
        // Restores the request data by parsing the serialized JSON back into
        // NotifyBannerRequestData.
        super(environment, networkManager, contextHolder, JsonParser.fromJson(requestData.data, NotifyBannerRequestData.class));
    }

    public NotifyBannerRequest(
            @NonNull AppInstance environment,
            @NonNull NetworkManager networkManager,
            @NonNull AppConfig appConfig,
            @NonNull NotifyModule.ContextHolder contextHolder,
            @NonNull NotifyApiSettings installation,
            @Nullable List<RequestTimestamp> currentBanners) {
        // A null user id or application id is sent as an empty string. The instance secret is
        // passed unchanged.
        super(environment, networkManager, contextHolder, new NotifyBannerRequestData(
                installation.getInstanceSecret(),
                installation.getUserId() == null ? "" : installation.getUserId().first,
                appConfig.getApplicationId() == null ? "" : appConfig.getApplicationId(),
                currentBanners));
    }

    @Override
    public final String getMethodName() {
        // With environment id 7 this yields "instance/7/banner".
        return String.format(Locale.US, "%s/%s/%s", "instance", environment.getId(), "banner");
    }

    @NonNull
    @Override
    public final String getApiNameForStatistics() {
        return "banner";
    }

    @Override
    public final ResponseBase parseJsonAnswer(String sourceString) throws JsonParseException {
        return JsonParser.fromJson(sourceString, NotifyBannerResponse.class);
    }

    @Nullable
    @Override
    public final byte[] getPostData() throws ClientException {
        if (postData == null) {
            // The cast holds because both constructors pass a NotifyBannerRequestData.
            NotifyBannerRequestData notifyBannerRequestData = (NotifyBannerRequestData) requestData;
            // TreeMap keeps keys sorted, though here the body has a single key.
            Map<String, Object> requestDataMap = new TreeMap<>();

            try {
                // Only the banner list goes into the body; the secret, user id and application id
                // held in the request data are not included here.
                requestDataMap.put("current_banners", notifyBannerRequestData.currentItems);
                postData = JsonParser.toJson(requestDataMap).getBytes(StandardCharsets.UTF_8);
            } catch (JsonParseException e) {
                // Wrapping in ClientException gives callers the checked failure type this method
                // declares.
                throw new ClientException(e);
            }
        }

        // Once cached, the body does not change even if currentItems changes afterwards.
        return postData;
    }
}
