/*
 * Response for events requests that adds nothing to the status, detail status, server time and
 * description it inherits.
 */
package ru.pelraro.lanrabex.requests.response;

import ru.pelraro.lanrabex.requests.EventsApiRequest;

public class EventsApiResponse extends NotifyApiResponseBase<EventsApiRequest> {
}
