/*
 * Builds a request signature from the post body, the request parameters and an SDK secret, and
 * returns ColorResolver.digest of their concatenation.
 */
package lanrabex.notifyapi;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeSet;

import lanrabex.network.RequestParams;
import lanrabex.support.ColorResolver;

public final class RequestSigner {

    @NonNull
    public static String sign(@NonNull String postData, @NonNull RequestParams rawParams,
                       @NonNull String sdkSecret) throws UnsupportedEncodingException {
        // A sorted set orders the pieces by the whole key-plus-value string, and identical pieces
        // collapse to one.
        final TreeSet<String> paramStrings = new TreeSet<>();
        for (Map.Entry<String, String> entry : rawParams.entrySet()) {
            // Values are form-encoded in UTF-8, so value "x y" under key b becomes the piece
            // "bx+y".
            final String encodedParam = URLEncoder.encode(entry.getValue(),
                    StandardCharsets.UTF_8.name());
            paramStrings.add(entry.getKey() + encodedParam);
        }

        StringBuilder requestSecretBuilder = new StringBuilder(rawParams.secret);
        for (String paramString : paramStrings) {
            requestSecretBuilder.append(paramString);
        }

        final String sdkSecretHex;
        {
            StringBuilder hexBuilder = new StringBuilder();
            for (int i = 0; i < sdkSecret.length(); i++) {
                // Each char becomes its code in lowercase hex without padding, so 'A' (65) gives
                // "41" and '\n' (10) gives just "a".
                hexBuilder.append(Integer.toHexString(sdkSecret.charAt(i)));
            }
            sdkSecretHex = hexBuilder.toString();
        }

        final String finalSecret = requestSecretBuilder.toString();

        // The concatenation is the body, then params.secret with the sorted pieces, then the hex
        // form of the SDK secret.
        return ColorResolver.digest(String.format("%s%s%s", postData, finalSecret, sdkSecretHex));
    }
}
