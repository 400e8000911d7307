/*
 * User-properties response that counts as successful only when the status is ACCEPTED, not OK. A
 * missing status reads as UNKNOWN and so gives false.
 */
package ru.pelraro.lanrabex.requests.response;

import lanrabex.request.NotifyUserPropertiesRequest;

public class NotifyUserPropertiesResponse extends NotifyApiResponseBase<NotifyUserPropertiesRequest> {

    @Override
    public final boolean isSuccessful() {
        return getStatus() == Status.ACCEPTED;
    }
}
