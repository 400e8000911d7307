/*
 * Builds a constant callback request whose payload is a ConstantRequestData, either restored from
 * serialized request data or created from a method name, and treats any server answer as
 * successful without reading it.
 */
package ru.pelraro.lanrabex.requests;

import android.content.Context;

import androidx.annotation.NonNull;

import lanrabex.data.SerializedRequestData;

import lanrabex.annotation.JsonParser;
import lanrabex.request.ConstantRequestBase;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class CallbackRequest extends ConstantRequestBase<ResponseBase<CallbackRequest>> {

    @NonNull
    @Override
    public final String getApiNameForStatistics() { return "callback"; }

    /**
     * params.data is parsed as JSON into ConstantRequestData before the base constructor runs.
     */
    public CallbackRequest(@NonNull Context context, @NonNull NetworkManager networkManager, @NonNull NotifyModule.ContextHolder contextHolder, @NonNull SerializedRequestData params) {
        super(context, networkManager, contextHolder, JsonParser.fromJson(params.data, ConstantRequestData.class));
    }

    public CallbackRequest(@NonNull Context context, @NonNull NetworkManager networkManager, @NonNull NotifyModule.ContextHolder contextHolder, @NonNull String methodName) {
        // Passes null as the second ConstantRequestData argument, so the method name alone
        // describes the request.
        super(context, networkManager, contextHolder, new ConstantRequestData(methodName, null));
    }

    @Override
    public final ResponseBase<CallbackRequest> parseJsonAnswer(String result) throws JsonParseException {
        // The result text is never read; every answer yields a response whose isSuccessful is
        // true.
        return new ResponseBase<CallbackRequest>() {
            @Override
            public final boolean isSuccessful() { return true; }
        };
    }
}
