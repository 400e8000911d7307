/*
 * Declares the settings contract the library reads for event upload limits, in-app and banner
 * fetch pacing, install referrer reporting, the instance secret, the stored user id and feature
 * flags. Because it extends Initializable, implementations expose initialize(), which the contract
 * repeats here.
 */
package ru.pelraro.lanrabex.api;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.di.Initializable;

/**
 * Interface for library settings
 */
public interface NotifyApiSettings extends Initializable {

    @Override
    void initialize();

    boolean validateServerTTL(long serverTimestamp, long ttl);

    long convertToServerTimeStamp(long localTimeStamp);

    @Nullable
    Long getUploadEventsTimeout();

    @Nullable
    Integer getMaxEventsPerUpload();

    @Nullable
    Long getEventsSplitInterval();

    /**
     * Boxed but marked non-null, so callers may unbox it without a null check; the same holds for
     * the last-show and global-timeout getters.
     */
    @NonNull
    Integer getContentDownloadTimeout();

    boolean isSentInstallReferrerInfo();

    boolean shouldFetchInApp();

    boolean shouldFetchBanner();

    void markLastFetchInApp();

    void markLastFetchBanner();

    /**
     * The mark methods take no arguments, so an implementation records the value itself rather
     * than receiving it from the caller.
     */
    void markSentInstallReferrerInfo();

    void markLastShowInApp();

    @NonNull
    Long getLastShowInApp();

    @NonNull
    Long getInAppGlobalShowTimeout();

    @NonNull
    String getInstanceSecret();

    boolean needToSendInstanceSecret();

    void setUserId(@Nullable String userId);

    @Nullable
    Pair<String, Long> getUserId();

    @Nullable
    Long getLastUserActiveTime();

    @Nullable
    Pair<String, Long> getInstallParams();

    @Nullable
    Long getLastSettingsUpdateServerTime();

    /**
     * Takes only an on/off flag and has no clearLocal parameter, unlike
     * NotificationApi.allowDeviceIdTracking.
     */
    void allowDeviceIdTracking(boolean enable);

    /**
     * @param key key
     * @return true if enabled
     */
    boolean isFeatureEnabled(@NonNull String key);
}
