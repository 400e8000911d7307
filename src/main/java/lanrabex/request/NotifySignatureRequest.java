/*
 * Builds a signed GET URL for notify API requests. Method parameters come from the base class with
 * user_id added when the stored last user id is non-empty. A signature is computed over "/" plus
 * the API path, those parameters and the instance secret. application_id is added only afterwards.
 * Parameters are then written into the query string, with null or long values after the rest, and
 * the signature is appended last.
 */
package lanrabex.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lanrabex.core.AppInstance;
import lanrabex.network.RequestParams;
import lanrabex.notifyapi.RequestSigner;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.requests.NotifySignatureRequestData;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;

/**
 * Subclasses must pass a NotifySignatureRequestData, because buildRequestUrl and getMethodParams
 * cast requestData to that type.
 */
public abstract class NotifySignatureRequest<T extends NotifyApiResponseBase<?>> extends NotifyApiRequestBase<T> {
	private static final String TAG = "NotifySignatureRequest";

	public NotifySignatureRequest(@NonNull final AppInstance environment,
						   @NonNull final NetworkManager networkManager,
						   @NonNull final NotifyModule.ContextHolder contextHolder,
						   @NonNull final NotifySignatureRequestData requestData) {
		super(environment, networkManager, contextHolder, requestData);
	}

	@NonNull
	@Override
	public final String buildRequestUrl() throws UnsupportedEncodingException, NoSuchAlgorithmException, IllegalArgumentException {
		DebugLog.debug(TAG, "buildRequestUrlSigned start");
		// This call goes through the override below, so user_id is already present when the
		// signature is computed.
		final RequestParams methodParams = getMethodParams();
		// the signature is computed before application_id is added to the parameters
		final String signature = RequestSigner.sign(String.format("/%s", getApiPath()), methodParams,
				((NotifySignatureRequestData) requestData).instanceSecret);

		// application_id is added after signing, so it appears in the URL but not in the signed
		// parameter set.
		if (!TextUtils.isEmpty(((NotifySignatureRequestData) requestData).applicationId)) {
			methodParams.addParam("application_id", ((NotifySignatureRequestData) requestData).applicationId);
		}

		final StringBuilder builder = new StringBuilder(methodParams.baseQuery);
		// null and long values are appended after all the others
		final Set<Map.Entry<String, String>> longParams = new HashSet<>();
		for (Map.Entry<String, String> entry : methodParams.entrySet()) {
			if (entry.getValue() == null || entry.getValue().length() >= 196) {
				longParams.add(entry);
			} else {
				addUrlParam(builder, entry.getKey(), entry.getValue());
			}
		}
		for (Map.Entry<String, String> entry : longParams) {
			addUrlParam(builder, entry.getKey(), entry.getValue());
		}

		// With host "h", path "p" and query "a=1", the result is "hp?a=1&signature=" followed by
		// the signature, so the signature is always the final parameter.
		String url = String.format(Locale.US, "%s%s?%s&signature=%s",
				getApiHost(),
				getApiPath(),
				builder.toString(),
				signature);

		// The URL string is already built, so clearing the builder does not change what is
		// returned.
		builder.setLength(0);

		DebugLog.debug(TAG, "buildRequestUrlSigned end");
		return url;
	}

	@Override
	public final RequestParams getMethodParams() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// Whatever the base class supplies is kept. user_id is added only for a non-empty last
		// user id, so null and "" both leave it out.
		final RequestParams params = super.getMethodParams();
		if (!TextUtils.isEmpty(((NotifySignatureRequestData) requestData).lastUserId)) {
			params.addParam("user_id", ((NotifySignatureRequestData) requestData).lastUserId);
		}

		return params;
	}

}
