package lanrabex.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;

import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Turns a request into a descriptor that can be kept, and a kept descriptor back into a request.
 */
public interface RequestFactoryApi {

    /**
     * May return null, so callers must check. A stored URL that no longer parses throws instead.
     */
    @Nullable
    RequestBase<?> createRequest(@NonNull ActionDescriptor descriptor) throws MalformedURLException, JsonParseException;

    /**
     * May return null as well; serialization failures surface as JsonParseException.
     */
    @Nullable
    ActionDescriptor createDescriptor(@NonNull RequestBase<?> request) throws JsonParseException;
}
