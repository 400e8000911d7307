package lanrabex.events;

/**
 * Types of the messages that travel over the {@link EventBus}. A message carries its type as
 * {@code Message.what = ordinal()}; the name (the default {@code toString()}) travels as intent,
 * work or alarm action and comes back through {@link #valueOf(String)}. The payload of each type
 * ({@code Message.obj}) is given next to it; several arguments travel as {@code Object[]} (see
 * {@link EventFactory}).
 */
public enum EventType {
    /**
     * Placeholder for an action without a name; stays first so that ordinal 0 means no real type.
     */
    EMPTY,

    /**
     * Collect one event: {@code {String key, Object value, Map<String, String> params, Boolean sync}}.
     */
    NOTIFY_API_COLLECT_EVENT,
    /**
     * Collect a batch of events: {@code {Map<String, Object> events, Boolean sync}}.
     */
    NOTIFY_API_COLLECT_EVENT_BATCH,
    /**
     * Set a legacy property: {@code {String name, Object value, Boolean sync}}.
     */
    NOTIFY_API_SET_PROPERTY,
    /**
     * Set legacy properties: {@code {Map<String, Object> properties, Boolean sync}}.
     */
    NOTIFY_API_SET_PROPERTY_BATCH,
    /**
     * Set or reset the user id: the id itself or {@code null}.
     */
    NOTIFY_API_SET_USER_ID,
    /**
     * Ask for the last user id: the listener.
     */
    NOTIFY_API_REQUEST_USER_ID,
    /**
     * Ask for the push token: the listener.
     */
    NOTIFY_API_REQUEST_PUSH_TOKEN,
    /**
     * Allow or forbid device id tracking: a {@code Boolean}.
     */
    NOTIFY_API_ALLOW_DEVICE_ID_TRACKING,
    /**
     * Query the stored (permanent) events: the listener.
     */
    NOTIFY_API_QUERY_PERMANENT_EVENTS,
    /**
     * Send user properties to the server: {@code {List<UserProperty>, OnResultListener}}.
     */
    NOTIFY_API_SET_USER_PROPERTY,
    /**
     * The user id changed: {@code {String previous, String current}}.
     */
    NOTIFY_API_CHANGE_USER_ID,
    /**
     * Periodic settings update (alarm action): the alarm extras.
     */
    NOTIFY_API_SETTINGS_PERIODIC_UPDATE,
    /**
     * Update the settings now: no payload.
     */
    NOTIFY_API_SETTINGS_UPDATE_NOW,
    /**
     * Throttled first settings update: no payload.
     */
    NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED,
    /**
     * The server refused the request signature: no payload.
     */
    NOTIFY_INCORRECT_SIGNATURE,

    /**
     * An exception that was caught and reported: {@code Pair<Thread, Throwable>}.
     */
    API_INTERNAL_SILENT_EXCEPTION,
    /**
     * An exception that was not handled: {@code Pair<Thread, Throwable>}.
     */
    API_INTERNAL_UNHANDLED_EXCEPTION,
    /**
     * Reset all state of the library: no payload.
     */
    API_RESET,
    /**
     * Close the storage connection and stop: no payload.
     */
    API_STOP,
    /**
     * Shut the workers down: no payload.
     */
    API_SHUTDOWN,
    /**
     * The system date or time changed: the broadcast extras.
     */
    API_DATE_TIME_CHANGED,
    /**
     * The system time zone changed: the broadcast extras.
     */
    API_TIME_ZONE_CHANGED,

    /**
     * An activity of the application started: the {@code Activity}.
     */
    APP_STATE_TRACKER_ACTIVITY_STARTED,
    /**
     * An activity of the application stopped: the {@code Activity}.
     */
    APP_STATE_TRACKER_ACTIVITY_STOPPED,
    /**
     * Check the foreground state: no payload.
     */
    APP_STATE_TRACKER_CHECK_STATE,
    /**
     * Check the duration of a session: the {@code AppSession}.
     */
    APP_STATE_TRACKER_CHECK_SESSION_DURATION,
    /**
     * The application state changed: the previous {@code AppSession}.
     */
    APP_STATE_TRACKER_STATE_CHANGED,
    /**
     * The application was opened: the new {@code AppSession}.
     */
    APP_STATE_TRACKER_APP_OPENED,
    /**
     * The system asked to trim memory: the {@code Integer} level.
     */
    APP_ON_LOW_MEMORY,
    /**
     * The disk cache ran out of space: no payload.
     */
    APP_ON_LOW_STORAGE,

    /**
     * An install referrer arrived: extras with {@code install_referrer} and/or
     * {@code install_referrer_properties}.
     */
    INSTALL_REFERRER_RECEIVED,
    /**
     * The network became available: {@code Boolean.TRUE}.
     */
    NETWORK_STATE_CHANGED,

    /**
     * A server request succeeded: the {@code ResponseBase}.
     */
    SERVER_ACTION_RESULT,
    /**
     * A server request failed: {@code {RequestBase, Throwable}}.
     */
    SERVER_ACTION_FAILURE,
    /**
     * A server request was dropped: the {@code RequestBase}.
     */
    SERVER_ACTION_REMOVED,

    /**
     * A push message arrived: {@code {String json, String key}}.
     */
    GCM_MESSAGE_RECEIVED,
    /**
     * A server-info push arrived: the {@code String} payload.
     */
    GCM_SERVER_INFO_RECEIVED,
    /**
     * A fetcher-info push arrived: the {@code String} payload.
     */
    GCM_FETCHER_INFO_RECEIVED,
    /**
     * Refresh the push token: extras with {@code gcm_token_check_type}.
     */
    GCM_REFRESH_TOKEN,
    /**
     * The push token was updated: no payload.
     */
    GCM_TOKEN_UPDATED,
    /**
     * The push token update failed: {@code {Exception, Boolean finalAttempt}}.
     */
    GCM_TOKEN_UPDATE_FAILED,
    /**
     * No push platform services are installed: the {@code String} reason.
     */
    GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED,

    /**
     * Periodic event report (alarm action): the alarm extras.
     */
    EVENT_MANAGER_PERIODIC_REPORT,
    /**
     * Check whether events must be reported: no payload.
     */
    EVENT_MANAGER_CHECK_REPORT,
    /**
     * The first event report of the instance: no payload.
     */
    EVENT_MANAGER_FIRST_REPORT,

    /**
     * Events were written to the storage: the {@code Integer} count.
     */
    EVENT_STORAGE_EVENTS_COLLECTED,
    /**
     * Write the pending events: no payload.
     */
    EVENT_STORAGE_COLLECT_EVENT,
    /**
     * Count the temporary events: the listener.
     */
    EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT,
    /**
     * Read temporary events: {@code {Integer limit, List<Event> excluded, EventsListener}}.
     */
    EVENT_STORAGE_QUERY_TEMP_EVENTS,
    /**
     * Read permanent events: {@code {String where, String orderBy, EventsListener}}.
     */
    EVENT_STORAGE_QUERY_PERM_EVENTS,
    /**
     * Remove events: the {@code List<Event>}.
     */
    EVENT_STORAGE_REMOVE_EVENTS,
    /**
     * Delete the storage: no payload.
     */
    EVENT_STORAGE_CLEAR,
    /**
     * Close the idle storage connection: no payload.
     */
    EVENT_STORAGE_CONNECTION_TIMEOUT,

    /**
     * A push, in-app or banner message passed the checks: the {@code NotifyGcmMessage}.
     */
    NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED,
    /**
     * Fetch in-app messages: no payload or the alarm extras.
     */
    NOTIFY_INAPP_FETCH_DATA,
    /**
     * Fetch banners: no payload or the alarm extras.
     */
    NOTIFY_BANNER_FETCH_DATA,
    /**
     * Switch a message logic to a state: {@code {String key, NotifyLogicStateEnum state}}.
     */
    NOTIFY_STATE_SWITCH,
    /**
     * A message for one message logic: {@code {String key, Message message}}.
     */
    NOTIFY_STATE_DELAYED_MESSAGE,
    /**
     * The stored data of a message changed: the {@code String} key.
     */
    NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
    /**
     * A notification or landing was opened: extras with {@code notification_id}.
     */
    NOTIFY_MANAGER_OPEN_ACTION,
    /**
     * A notification or landing was dismissed: extras with {@code notification_id}.
     */
    NOTIFY_MANAGER_DISMISS_ACTION,
    /**
     * A button was tapped: extras with {@code notification_id} and {@code button_index}.
     */
    NOTIFY_MANAGER_BUTTON_ACTION,
    /**
     * The image of a landing was tapped: extras with {@code notification_id} and
     * {@code activity_id}.
     */
    NOTIFY_MANAGER_IMAGE_ACTION,
    /**
     * A landing was closed: extras with {@code notification_id} and {@code activity_id}.
     */
    NOTIFY_MANAGER_LANDING_CLOSED,
    /**
     * A link in a landing was tapped: {@code {Bundle extras, String url}}.
     */
    NOTIFY_MANAGER_URL_CLICK_ACTION,
    /**
     * A landing could not be shown: the {@code String} id.
     */
    NOTIFY_MANAGER_LANDING_RENDER_FAILED,
    /**
     * A landing asks for its message: {@code {String id, MessageListener listener}}.
     */
    NOTIFY_MANAGER_REQUEST_DATA,
    /**
     * Show a banner: {@code {MessageListener listener, MessageFilter filter}}.
     */
    NOTIFY_MANAGER_BANNER_SHOW,
    /**
     * The icon of a banner was tapped: extras with {@code notification_id} and
     * {@code activity_id}.
     */
    NOTIFY_MANAGER_ICON_ACTION,
    /**
     * The user blocked the notifications: the {@code String} key.
     */
    NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER,
    /**
     * A batch of content downloads ended: {@code {String batchId, Boolean ok}}.
     */
    NOTIFY_DOWNLOAD_BATCH,
    /**
     * Check the content timeout of a waiting notification (alarm action): extras with
     * {@code notification_id}.
     */
    NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS,
    /**
     * The state of the downloaded content changed.
     */
    NOTIFY_CONTENT_STATE_CHANGED,
    /**
     * The trigger events of an in-app message fired: the {@code String} tracking id.
     */
    NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE,
    /**
     * An in-app message was removed: the {@code String} key.
     */
    NOTIFY_INAPP_REMOVE,
    /**
     * An in-app message was updated: the {@code String} key.
     */
    NOTIFY_INAPP_UPDATED,
    /**
     * A banner was removed: the {@code String} key.
     */
    NOTIFY_BANNER_REMOVE
}
