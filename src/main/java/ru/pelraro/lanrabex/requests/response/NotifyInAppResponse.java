/*
 * Response for in-app requests that adds a list of in-app messages to the inherited status fields.
 * The list may be null, so check it before iterating.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.request.NotifyInAppRequest;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

public class NotifyInAppResponse extends NotifyApiResponseBase<NotifyInAppRequest> {

    @Nullable
    private List<NotifyGcmMessage> inapp_messages;

    @Nullable
    public final List<NotifyGcmMessage> getInappMessages() {
        return inapp_messages;
    }
}
