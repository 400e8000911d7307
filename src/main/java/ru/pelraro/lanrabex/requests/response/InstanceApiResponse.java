/*
 * Exposes the settings carried in an instance response, read from a nested Config object that
 * holds them as received. Every public getter first checks that config is present and returns null
 * when it is absent, so callers must treat null as "not sent" and keep their own default. Flag
 * settings arrive as integers and are turned into Booleans by comparing with 1, while the numeric
 * settings are passed through unchanged. The getters reach Config's private fields only through
 * its static accessors, each of which takes the Config instance as an argument.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.notify.core.utils.Gsonable;

public class InstanceApiResponse extends NotifyApiResponseBase<InstanceRequest> {

    /**
     * Null when the response brought no config object; nothing in this class assigns it, and each
     * getter tests it before calling a Config accessor.
     */
    private Config config;

    /**
     * Returns the stored Long as is; null means either no config or no value for this setting. The
     * numeric getters down to getNotifyContentTimeout follow this same pattern with Long or
     * Integer.
     */
    @Nullable
    public final Long getUpdateTimeout() {
        return (config != null ? Config.getUpdateTimeout(config) : null);
    }

    @Nullable
    public final Integer getGcmDelayAfterSignout() {
        return (config != null ? Config.getGcmDelayAfterSignout(config) : null);
    }

    @Nullable
    public final Integer getRefreshPushTokenTimeout() {
        return (config != null ? Config.getRefreshPushTokenTimeout(config) : null);
    }

    @Nullable
    public final Long getUploadEventsTimeout() {
        return (config != null ? Config.getUploadEventsTimeout(config) : null);
    }

    @Nullable
    public final Integer getMaxEventsPerUpload() {
        return (config != null ? Config.getMaxEventsPerUpload(config) : null);
    }

    @Nullable
    public final Long getEventsSplitInterval() {
        return (config != null ? Config.getEventsSplitInterval(config) : null);
    }

    @Nullable
    public final Integer getNotifyContentTimeout() {
        return (config != null ? Config.getNotifyContentTimeout(config) : null);
    }

    /**
     * The field is read twice, once for the null test and once for the comparison. The test must
     * come first because comparing the Integer with 1 unboxes it, and a null would throw
     * NullPointerException. Stored 1 gives true; 0, 2 or any other number gives false; a missing
     * config or field gives null. The flag getters below, up to isRestrictBackgroundOptimization,
     * use the same rule.
     */
    @Nullable
    public final Boolean isUploadEvents() {
        return (config != null && Config.getUploadEvents(config) != null
                ? (Config.getUploadEvents(config) == 1)
                : null);
    }

    @Nullable
    public final Boolean isSavePermanentEvents() {
        return (config != null && Config.getSavePermanentEvents(config) != null
                ? (Config.getSavePermanentEvents(config) == 1)
                : null);
    }

    @Nullable
    public final Boolean isUseAggregation() {
        return (config != null && Config.getUseAggregation(config) != null
                ? (Config.getUseAggregation(config) == 1)
                : null);
    }

    @Nullable
    public final Boolean isUseKeepActivity() {
        return (config != null && Config.getUseKeepActivity(config) != null
                ? (Config.getUseKeepActivity(config) == 1)
                : null);
    }

    @Nullable
    public final Boolean isUseKeepToast() {
        return (config != null && Config.getUseKeepToast(config) != null
                ? (Config.getUseKeepToast(config) == 1)
                : null);
    }

    @Nullable
    public final Boolean isUseRestoreContent() {
        return (config != null && Config.getUseRestoreContent(config) != null
                ? (Config.getUseRestoreContent(config) == 1)
                : null);
    }

    @Nullable
    public final Boolean isUseInapp() {
        return (config != null && Config.getUseInapp(config) != null
                ? (Config.getUseInapp(config) == 1)
                : null);
    }

    @Nullable
    public final Boolean isUseBanner() {
        return (config != null && Config.getUseBanner(config) != null
                ? (Config.getUseBanner(config) == 1)
                : null);
    }

    @Nullable
    public final Boolean isRestrictBackgroundOptimization() {
        return (config != null && Config.getRestrictBackgroundOptimization(config) != null
                ? (Config.getRestrictBackgroundOptimization(config) == 1)
                : null);
    }

    /**
     * Yields the stored Long or null, the same outcome as the plain numeric getters above. The
     * in-app fetch and force-fetch timeouts below have the same form.
     */
    @Nullable
    public final Long getInappGlobalShowTimeout() {
        return (config != null && Config.getInappGlobalShowTimeout(config) != null
                ? Config.getInappGlobalShowTimeout(config)
                : null);
    }

    @Nullable
    public final Long getInappFetchTimeout() {
        return (config != null && Config.getInappFetchTimeout(config) != null
                ? Config.getInappFetchTimeout(config)
                : null);
    }

    @Nullable
    public final Long getInappForceFetchTimeout() {
        return (config != null && Config.getInappForceFetchTimeout(config) != null
                ? Config.getInappForceFetchTimeout(config)
                : null);
    }

    /**
     * Value holder for the instance settings. Its private constructor means no other class can
     * create one with new. Its accessors are static and dereference the argument, so passing null
     * throws NullPointerException, which is why every outer getter checks config first.
     */
    public static final class Config implements Gsonable {

        /**
         * Numeric settings, handed back unchanged by the outer getters; this code fixes no unit or
         * range for them, and each stays null unless a value was set.
         */
        private Long update_timeout;
        private Integer gcm_delay_after_signout;
        private Integer refresh_push_token_timeout;
        private Long upload_events_timeout;
        private Integer max_events_per_upload;
        private Long events_split_interval;
        private Integer notify_content_timeout;

        /**
         * Integer flags; InstanceApiResponse treats exactly 1 as enabled and any other number as
         * disabled.
         */
        private Integer upload_events;
        private Integer save_permanent_events;
        private Integer use_aggregation;
        private Integer use_keep_activity;
        private Integer use_keep_toast;
        private Integer use_restore_content;
        private Integer use_inapp;
        private Integer use_banner;
        private Integer restrict_background_optimization;
        /**
         * Long values returned as is, like the numeric settings at the top of the class.
         */
        private Long inapp_global_show_timeout;
        private Long inapp_fetch_timeout;
        private Long inapp_force_fetch_timeout;

        private Config() {}

        /**
         * Each accessor returns one field of the given instance and does no conversion or
         * defaulting.
         */
        public static Long getUpdateTimeout(Config config) {
            return config.update_timeout;
        }

        public static Integer getGcmDelayAfterSignout(Config config) {
            return config.gcm_delay_after_signout;
        }

        public static Integer getRefreshPushTokenTimeout(Config config) {
            return config.refresh_push_token_timeout;
        }

        public static Long getUploadEventsTimeout(Config config) {
            return config.upload_events_timeout;
        }

        public static Integer getMaxEventsPerUpload(Config config) {
            return config.max_events_per_upload;
        }

        public static Long getEventsSplitInterval(Config config) {
            return config.events_split_interval;
        }

        public static Integer getNotifyContentTimeout(Config config) {
            return config.notify_content_timeout;
        }

        public static Integer getUploadEvents(Config config) {
            return config.upload_events;
        }

        public static Integer getSavePermanentEvents(Config config) {
            return config.save_permanent_events;
        }

        public static Integer getUseAggregation(Config config) {
            return config.use_aggregation;
        }

        public static Integer getUseKeepActivity(Config config) {
            return config.use_keep_activity;
        }

        public static Integer getUseKeepToast(Config config) {
            return config.use_keep_toast;
        }

        public static Integer getUseRestoreContent(Config config) {
            return config.use_restore_content;
        }

        public static Integer getUseInapp(Config config) {
            return config.use_inapp;
        }

        public static Integer getUseBanner(Config config) {
            return config.use_banner;
        }

        public static Integer getRestrictBackgroundOptimization(Config config) {
            return config.restrict_background_optimization;
        }

        public static Long getInappGlobalShowTimeout(Config config) {
            return config.inapp_global_show_timeout;
        }

        public static Long getInappFetchTimeout(Config config) {
            return config.inapp_fetch_timeout;
        }

        public static Long getInappForceFetchTimeout(Config config) {
            return config.inapp_force_fetch_timeout;
        }
    }
}
