/*
 * Response for banner requests that adds a list of banner messages to the inherited status fields.
 * The list is null when none was received, so callers must check it before iterating.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.request.NotifyBannerRequest;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

public class NotifyBannerResponse extends NotifyApiResponseBase<NotifyBannerRequest> {

    @Nullable
    private List<NotifyGcmMessage> banner_messages;

    @Nullable
    public final List<NotifyGcmMessage> getBannerMessages() {
        return banner_messages;
    }
}
