package ru.pelraro.lanrabex.requests;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;

/**
 * Data of the signed banner fetch: the signing secret, the user and application ids, and the
 * banners the device already holds.
 */
public final class NotifyBannerRequestData extends NotifySignatureRequestData {

    public NotifyBannerRequestData(@Nullable String instanceSecret,
                                   @Nullable String lastUserId,
                                   @Nullable String applicationId,
                                   @Nullable List<RequestTimestamp> currentItems) {
        super(instanceSecret, lastUserId, applicationId, currentItems);
    }

    /**
     * All-null constructor for reflective construction.
     */
    private NotifyBannerRequestData() {
        super(null, null, null, null);
    }

    @Override
    public String getId() {
        // The banner_ prefix keeps this id apart from an in-app request with the same fields. A
        // null field prints as "null" and the list prints through its toString.
        return String.format(Locale.US, "banner_%s_%s_%s_%s", instanceSecret, lastUserId, applicationId, currentItems);
    }
}
