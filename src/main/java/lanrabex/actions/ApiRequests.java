package lanrabex.actions;

import androidx.annotation.NonNull;

import lanrabex.support.DebugLog;

import ru.pelraro.notify.core.requests.RequestBase;

/**
 * Sends requests through the request executor; the outcome comes back on the bus.
 */
public final class ApiRequests {

    private ApiRequests() {
    }

    /**
     * Hands the request to the executor, logging it under the caller's tag.
     */
    public static void sendRequest(@NonNull String tag, @NonNull StateActionHandler handler, @NonNull RequestBase<?> request) {
        // Only the request id is logged, not its content.
        DebugLog.debug(tag, "send request %s", request.getId());
        // Returns before the request runs; the outcome arrives as a bus event, never as a return
        // value.
        handler.execute(request);
    }

    /**
     * Same as {@link #sendRequest(String, StateActionHandler, RequestBase)}.
     */
    public static void execute(@NonNull String tag, @NonNull StateActionHandler handler, @NonNull RequestBase<?> request) {
        sendRequest(tag, handler, request);
    }

    /**
     * Same as {@link #sendRequest(String, StateActionHandler, RequestBase)}.
     */
    public static void send(@NonNull String tag, @NonNull StateActionHandler handler, @NonNull RequestBase<?> request) {
        sendRequest(tag, handler, request);
    }
}
