package lanrabex.data;

import androidx.annotation.NonNull;

/**
 * Serialized form of a request's data, from which the request can be built again.
 */
public final class RequestData2 {

    /**
     * JSON text of the request data; empty for requests that keep nothing.
     */
    @NonNull
    public final String data;

    public RequestData2(@NonNull String data) {
        this.data = data;
    }
}
