/*
 * Sends a list of user properties as a JSON POST body to the "properties" method and parses the
 * reply into NotifyUserPropertiesResponse. The body holds the application id and secret from the
 * app config plus one object per property. Each property object carries the instance id, the
 * optional user id, the name and value, and an optional value_map array. An empty property list is
 * rejected before any config is loaded.
 */
package lanrabex.request;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lanrabex.core.AppInstance;
import lanrabex.annotation.JsonParser;
import lanrabex.notifyapi.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.requests.NotifyUserPropertiesRequestData;
import ru.pelraro.lanrabex.requests.response.NotifyUserPropertiesResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Keeps settings and appConfig beside the base-class fields because getPostData reads the user id
 * and the application credentials from them.
 */
public final class NotifyUserPropertiesRequest extends NotifyApiRequestBase<NotifyUserPropertiesResponse> {
	public final NotifyApiSettings settings;
	public final AppConfig appConfig;

	public NotifyUserPropertiesRequest(@NonNull final AppInstance appInstance,
								@NonNull final NetworkManager networkManager,
								@NonNull final NotifyModule.ContextHolder contextHolder,
								@NonNull final NotifyApiSettings settings,
								@NonNull final AppConfig appConfig,
								@NonNull final NotifyUserPropertiesRequestData requestData) {
		super(appInstance, networkManager, contextHolder, requestData);
		this.settings = settings;
		this.appConfig = appConfig;
	}

	@Override
	public final String getMethodName() {
		return "properties";
	}

	@Nullable
	@Override
	public final byte[] getPostData() throws ClientException {
		final List<UserProperty> properties = ((NotifyUserPropertiesRequestData) requestData).getProperties();
		// Throws ClientException when the list is empty, so the server never receives an empty
		// properties array.
		if (properties.isEmpty()) {
			throw new ClientException("no properties provided", ClientException.Type.DEFAULT);
		}

		appConfig.ensureLoaded();
		final String appSecret = appConfig.secret;
		// Only the pair's first element is sent as user_id. A null pair omits user_id from every
		// property object.
		final Pair<?, ?> userId = settings.getUserId();
		final JSONObject postBodyJson = new JSONObject();
		try {
			appConfig.ensureLoaded();
			postBodyJson.put("application_id", appConfig.applicationId);
			postBodyJson.put("secret", appSecret);

			final JSONArray jsonArray = new JSONArray();
			// The array is attached before it is filled; JSONObject keeps the reference, so
			// properties added in the loop still appear in the body.
			postBodyJson.put("properties", jsonArray);

			// Resulting body shape: {"application_id":…, "secret":…,
			// "properties":[{"instance_id":…, "user_id":…, "name":…, "value":…,
			// "value_map":[{"name":…, "value":…}]}]}.
			for (final UserProperty item : properties) {
				final JSONObject jsonObject = new JSONObject();
				jsonObject.put("instance_id", environment.getId());
				if (userId != null) {
					jsonObject.put("user_id", userId.first);
				}
				jsonObject.put("name", item.getKey());
				jsonObject.put("value", item.getValue());

				final Map<String, String> valueMap = item.getValueMap();
				// value_map is written only for a non-null, non-empty map. A map entry with a null
				// value keeps its name and omits the value key.
				if (valueMap != null && !valueMap.isEmpty()) {
					final JSONArray valueMapArray = new JSONArray();
					for (final Map.Entry<String, String> entry : valueMap.entrySet()) {
						final JSONObject valueMapObject = new JSONObject();
						valueMapObject.put("name", entry.getKey());
						if (entry.getValue() != null) {
							valueMapObject.put("value", entry.getValue());
						}
						valueMapArray.put(valueMapObject);
					}
					jsonObject.put("value_map", valueMapArray);
				}

				jsonArray.put(jsonObject);
			}
		} catch (JSONException jsonException) {
			// A JSON build error is wrapped first in IOException and then in ClientException, so
			// callers see a single exception type.
			throw new ClientException(new IOException(jsonException));
		}

		// The body is encoded as UTF-8, so non-ASCII property names and values are sent as
		// multi-byte sequences.
		return postBodyJson.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public final NotifyUserPropertiesResponse parseJsonAnswer(final String answer) throws JsonParseException {
		return JsonParser.parse(answer, NotifyUserPropertiesResponse.class);
	}

}
