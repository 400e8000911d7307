package lanrabex.support;

/**
 * Kind of a push token check, sent as the {@code gcm_token_check_type} extra of
 * {@code GCM_REFRESH_TOKEN}.
 */
public enum AlarmType {
    /**
     * A single check.
     */
    ONCE,
    /**
     * The repeating check.
     */
    PERIODIC
}
