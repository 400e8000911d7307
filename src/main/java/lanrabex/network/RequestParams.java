package lanrabex.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;

/**
 * Query parameters of a request in insertion order, with the start of the query and the salt of
 * the request signature.
 */
public class RequestParams extends LinkedHashMap<String, String> {

    /**
     * Text the query starts with.
     */
    @NonNull
    public String baseQuery = "";

    /**
     * Salt put in front of the signed parameters.
     */
    @NonNull
    public String secret = "";

    @NonNull
    public RequestParams addParam(@NonNull String name, @Nullable String value) {
        // LinkedHashMap keeps first-insertion order: putting an existing name replaces its value
        // but keeps its place. Null values are kept as given.
        put(name, value);
        return this;
    }
}
