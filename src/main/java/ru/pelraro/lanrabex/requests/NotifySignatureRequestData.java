/*
 * Abstract holder for signature request fields: last user id, application id, instance secret and
 * a list of RequestTimestamp items, all nullable and stored as passed.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.data.RequestData;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * getId is not implemented here, so every concrete subclass must supply the request id.
 */
public abstract class NotifySignatureRequestData implements Gsonable, RequestData {
    public final String lastUserId;
    public final String applicationId;
    public final String instanceSecret;
    public final List<RequestTimestamp> currentItems;

    public NotifySignatureRequestData(@Nullable String instanceSecret,
                               @Nullable String lastUserId,
                               @Nullable String applicationId,
                               @Nullable List<RequestTimestamp> currentItems) {
        this.lastUserId = lastUserId;
        this.applicationId = applicationId;
        this.instanceSecret = instanceSecret;
        this.currentItems = currentItems;
    }
    private NotifySignatureRequestData() {
        this(null, null, null, null);
    }
}
