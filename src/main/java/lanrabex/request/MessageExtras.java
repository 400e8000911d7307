/*
 * Declares factory methods for every notification API request the client makes: content fetches by
 * URL and message id, events, in-app and banner fetches with an optional list of timestamps,
 * instance, push status, callback and user-properties requests. Callers receive ready request
 * objects without knowing how each one is built.
 */
package lanrabex.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.requests.CallbackRequest;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.lanrabex.requests.PushStatusRequest;
import ru.pelraro.lanrabex.requests.RequestTimestamp;

public interface MessageExtras {
    ContentApiRequest contentApiRequest(@NonNull String url, @NonNull String messageId);
    EventsApiRequest eventsApiRequest();

    NotifyInAppRequest inAppApiRequest(@Nullable List<RequestTimestamp> timestamps);
    NotifyBannerRequest bannerApiRequest(@Nullable List<RequestTimestamp> timestamps);
    InstanceRequest instanceApiRequest();
    PushStatusRequest createPushStatusRequest(@NonNull String metadata, @NonNull String status, long timestamp);
    CallbackRequest createCallbackRequest(@NonNull String url);
    NotifyUserPropertiesRequest userPropertiesRequest(@NonNull List<UserProperty> properties);
}
