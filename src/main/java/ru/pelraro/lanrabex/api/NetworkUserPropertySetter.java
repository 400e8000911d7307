package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lanrabex.request.MessageExtras;

import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.requests.response.NotifyUserPropertiesResponse;

/**
 * work with user parameters via network delivery
 */
public final class NetworkUserPropertySetter implements UserPropertyController {

    private final static long DELIVERY_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

    @NonNull
    public final Lazy<MessageExtras> requestFactory;

    @Inject
    public NetworkUserPropertySetter(@NonNull Lazy<MessageExtras> requestFactory) {
        this.requestFactory = requestFactory;
    }

    @Override
    public void setUserProperty(@NonNull final List<UserProperty> properties,
                                @NonNull final UserPropertyApi.OnResultListener listener) {
        // All properties go in one request built through the Lazy on first use. Any Throwable,
        // including one from requestFactory.get(), is turned into onFailed, unless the listener was
        // already answered.
        boolean answered = false;
        try {
            final NotifyUserPropertiesResponse response = requestFactory.get().userPropertiesRequest(properties).execute();
            answered = true;
            if (response.isSuccessful()) {
                listener.onSuccess();
            } else {
                // An unsuccessful response is reported as an Exception whose message carries the
                // status, detail status and description.
                listener.onFailed(new Exception(String.format("Status: %s, DetailStatus: %s, Description: %s",
                        response.getStatus(), response.getDetailStatus(), response.getDescription())));
            }
        } catch (Throwable e) {
            DebugLog.logError("UserPropertyManager", "Failed setUserProperty", e);
            // The error is logged before it is passed on, so it is recorded even if the listener
            // ignores it.
            if (!answered) {
                listener.onFailed(e);
            }
        }
    }
}
