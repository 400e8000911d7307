package ru.pelraro.lanrabex.requests;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;

/**
 * Data of the signed in-app fetch: the signing secret, the user and application ids, and the
 * in-apps the device already holds.
 */
public final class NotifyInAppRequestData extends NotifySignatureRequestData {

    public NotifyInAppRequestData(@Nullable String instanceSecret,
                                  @Nullable String lastUserId,
                                  @Nullable String applicationId,
                                  @Nullable List<RequestTimestamp> currentItems) {
        super(instanceSecret, lastUserId, applicationId, currentItems);
    }

    /**
     * All-null constructor for reflective construction.
     */
    private NotifyInAppRequestData() {
        super(null, null, null, null);
    }

    @Override
    public String getId() {
        // The inapp_ prefix keeps this id apart from a banner request with the same fields. A null
        // field prints as "null" and the list prints through its toString.
        return String.format(Locale.US, "inapp_%s_%s_%s_%s", instanceSecret, lastUserId, applicationId, currentItems);
    }
}
