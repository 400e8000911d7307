package lanrabex.data;

import androidx.annotation.NonNull;

/**
 * Serialized form of a request's data, from which the request can be built again.
 */
public final class SerializedRequestData {

    /**
     * JSON text of the request data; empty for requests that keep nothing.
     */
    @NonNull
    public final String data;

    /**
     * The text is stored as given; nothing here checks that it is JSON.
     */
    public SerializedRequestData(@NonNull String data) {
        this.data = data;
    }
}
