/*
 * Response for push status requests, using only the status fields it inherits.
 */
package ru.pelraro.lanrabex.requests.response;

import ru.pelraro.lanrabex.requests.PushStatusRequest;

public class NotifyPushStatusApiResponse extends NotifyApiResponseBase<PushStatusRequest> {
}
