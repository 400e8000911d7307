/*
 * Implements the notification API facade: public methods check their arguments and pack each call
 * into a typed message, which is sent through the dispatcher from apiCore or posted on eventBus.
 * handleMessage later unpacks those messages by argument position and hands the work to lazily
 * obtained collaborators: the events storage, settings, token provider and user property
 * controller. The constructor registers this object with the core as an API group, initialize
 * subscribes it on the bus for the types it handles, and getPlugins exposes the lazy
 * collaborators. Collected events reach the storage with flag 0, or 4 when sync; properties use 2
 * or 6; exception reports use 5.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import lanrabex.actions.StateActionHandler;
import lanrabex.banner.BannerComponent;
import lanrabex.core.AppInstance;
import lanrabex.crypto.AesFactory;
import lanrabex.di.DispatcherComponent;
import lanrabex.di.Initializable;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventStore;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.image.ContentDownloader;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.notifyapi.LowMemoryListener;
import lanrabex.notifyapi.SessionProvider;
import lanrabex.push.RegistrationIdProvider;
import lanrabex.support.DebugLog;
import lanrabex.tracking.NameTracker;
import lanrabex.tracking.TrackingNameRegistry;

import ru.pelraro.lanrabex.gcm.NotifyGcmHandler;
import ru.pelraro.notify.core.api.ApiGroup;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;

/**
 * Класс, представляющий Notification API
 */
public final class NotificationApiImpl implements NotificationApi, ApiGroup, MessageHandler {
    /**
     * Used to post some messages directly, bypassing the dispatcher, and to subscribe this handler
     * in initialize.
     */
    public final EventBus eventBus;
    /**
     * Supplies the dispatcher that most public calls send through, and receives this object as an
     * API group in the constructor.
     */
    public final DispatcherComponent apiCore;
    /**
     * Its started flag picks the message decoding mode in handleMessage and decides whether
     * stored-event queries reach the collector.
     */
    public final NotifyModule.ContextHolder contextHolder;
    /**
     * Receives every collected event, property and exception report from handleMessage, and
     * answers stored-event queries.
     */
    public final Lazy<EventsStorage> collector;
    /**
     * Holds the device-id tracking flag and the user id that handleMessage writes and reads.
     */
    public final Lazy<NotifyApiSettings> apiSettings;
    public final Lazy<RegistrationIdProvider> tokenProvider;
    public final Lazy<AppInstance> instanceIdProvider;
    public final Lazy<SessionProvider> sessionProvider;
    public final Lazy<StateActionHandler> stateActionHandler;
    public final Lazy<NotifyGcmHandler> pushProcessor;
    public final Lazy<EventStore> eventStore;
    public final Lazy<BannerComponent> notifyManagerDebug;
    /**
     * Not lazy: setTrackingNameMap writes to it directly on the caller's thread.
     */
    public final TrackingNameRegistry trackingNameRegistry;
    public final Lazy<AesFactory> aesFactory;
    public final Lazy<LowMemoryListener> lowMemoryListener;
    /**
     * Used only for user property messages; like instanceIdProvider, it is not part of the list
     * returned by getPlugins.
     */
    public final Lazy<UserPropertyController> userPropertyController;
    public final Lazy<ContentDownloader> notifyDownloadManager;
    public final Lazy<NetworkManager> networkManager;

    /**
     * Only stores the dependencies; because most are Lazy, no collaborator is created until its
     * get() is first called by a handler or getter.
     */
    @Inject
    public NotificationApiImpl(@NonNull final EventBus eventBus,
                               @NonNull final DispatcherComponent core,
                               @NonNull final NotifyModule.ContextHolder contextHolder,
                               @NonNull final Lazy<AppInstance> idProvider,
                               @NonNull final Lazy<SessionProvider> sessionProvider,
                               @NonNull final Lazy<StateActionHandler> stateActionHandler,
                               @NonNull final Lazy<EventsStorage> collector,
                               @NonNull final Lazy<NotifyApiSettings> apiSettings,
                               @NonNull final Lazy<RegistrationIdProvider> tokenProvider,
                               @NonNull final Lazy<EventStore> eventStore,
                               @NonNull final Lazy<NotifyGcmHandler> pushProcessor,
                               @NonNull final Lazy<NetworkManager> networkManager,
                               @NonNull final Lazy<BannerComponent> notifyManagerDebug,
                               @NonNull final Lazy<ContentDownloader> notifyDownloadManager,
                               @NonNull final TrackingNameRegistry trackingNameRegistry,
                               @NonNull final Lazy<LowMemoryListener> lowMemoryListener,
                               @NonNull final Lazy<AesFactory> aesFactory,
                               @NonNull final Lazy<UserPropertyController> userPropertyController) {
        this.contextHolder = contextHolder;
        this.instanceIdProvider = idProvider;
        this.sessionProvider = sessionProvider;
        this.eventBus = eventBus;
        this.apiCore = core;
        this.stateActionHandler = stateActionHandler;
        this.collector = collector;
        this.apiSettings = apiSettings;
        this.tokenProvider = tokenProvider;
        this.eventStore = eventStore;
        this.pushProcessor = pushProcessor;
        this.networkManager = networkManager;
        this.notifyManagerDebug = notifyManagerDebug;
        this.notifyDownloadManager = notifyDownloadManager;
        this.trackingNameRegistry = trackingNameRegistry;
        this.lowMemoryListener = lowMemoryListener;
        this.aesFactory = aesFactory;
        this.userPropertyController = userPropertyController;

        // Runs last, so every field is assigned before the core holds a reference to this object.
        core.addApiGroup(this);
    }

    /**
     * The collectEvent overloads all funnel into sendEvent, filling null for an absent object or
     * params and false when sync is not given.
     */
    @Override
    public void collectEvent(@NonNull final String action) {
        sendEvent(action, null, null, false);
    }

    @Override
    public void collectEvent(@NonNull final String action, final boolean sync) {
        sendEvent(action, null, null, sync);
    }

    @Override
    public void collectEvent(@NonNull final String action, @NonNull final Map<String, String> params) {
        sendEvent(action, null, params, false);
    }

    @Override
    public void collectEvent(@NonNull final String action, @NonNull final Map<String, String> params, final boolean sync) {
        sendEvent(action, null, params, sync);
    }

    @Override
    public void collectEvent(@NonNull final String action, @NonNull final Object obj) {
        sendEvent(action, obj, null, false);
    }

    @Override
    public void collectEvent(@NonNull final String action, @NonNull final Object obj, final boolean sync) {
        sendEvent(action, obj, null, sync);
    }

    @Override
    @Deprecated
    public void collectEvent(@NonNull final String action, @NonNull final Bundle params) {
        collectEvent(action, params, false);
    }

    /**
     * Builds its messages directly instead of going through sendEvents, so unlike the other
     * collect calls it has no empty-action check.
     */
    @Override
    @Deprecated
    public void collectEvent(@NonNull final String action, @NonNull final Bundle params, final boolean sync) {
        // A null or empty bundle sends the bare action with no value, using the same four-argument
        // layout that handleMessage reads as action, object, params, sync.
        if ((params == null) || params.isEmpty()) {
            apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_COLLECT_EVENT, action, null, null, sync));
        } else {
            // A single entry is sent as one event whose name is action and key joined with no
            // separator, e.g. action "open" and key "Screen" give "openScreen".
            if (params.size() == 1) {
                final String key = params.keySet().iterator().next();
                final Object value = params.get(key);
                apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_COLLECT_EVENT, action + key, value, null, sync));
            } else {
                // With several entries every key gets the same action prefix: action "x" with keys
                // "a" and "b" yields a batch of "xa" and "xb".
                final Map<String, Object> batch = new HashMap<>();
                for (final String key : params.keySet()) {
                    final Object value = params.get(key);
                    batch.put(action + key, value);
                }
                apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_COLLECT_EVENT_BATCH, batch, sync));
            }
        }
    }

    /**
     * Goes through sendEvents with unique false, so the params are sent as events whose keys carry
     * the event name as a prefix.
     */
    @Override
    @Deprecated
    public void collectEventParams(@NonNull final String event, @NonNull final Map<String, String> params) {
        sendEvents(event, params, false, false);
    }

    @Override
    @Deprecated
    public void collectEventParams(@NonNull final String event, @NonNull final Map<String, String> params, final boolean sync) {
        sendEvents(event, params, false, sync);
    }

    /**
     * Rejects a null or empty name; the message carries name, value and sync false, matching the
     * three positions the SET_PROPERTY handler reads.
     */
    @Override
    public void setProperty(@NonNull final String name, @Nullable final Object value) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_SET_PROPERTY, name, value, false));
    }

    /**
     * unique true makes sendEvents produce property messages rather than event messages.
     */
    @Override
    public void setPropertyObjects(@NonNull final String name, @NonNull final Map<String, Object> params) {
        sendEvents(name, params, true, false);
    }

    /**
     * A null or empty map is ignored without error; otherwise the keys are sent as given, without
     * any prefix, and with sync false.
     */
    @Override
    public void setPropertyBatch(@NonNull final Map<String, Object> params) {
        if ((params == null) || params.isEmpty()) {
            return;
        }

        apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_SET_PROPERTY_BATCH, params, false));
    }

    @Override
    public void setPropertyParams(@NonNull final String name, @NonNull final Map<String, String> params) {
        sendEvents(name, params, true, false);
    }

    @Override
    public void collectEvent(@NonNull final String action, @NonNull final Object obj,
                             @NonNull final Map<String, String> params) {
        sendEvent(action, obj, params, false);
    }

    @Override
    public void collectEvent(@NonNull final String action, @NonNull final Object obj,
                             @NonNull final Map<String, String> params, final boolean sync) {
        sendEvent(action, obj, params, sync);
    }

    @Override
    @Deprecated
    public void collectEventObjects(@NonNull final String event, @NonNull final Map<String, Object> params) {
        sendEvents(event, params, false, false);
    }

    @Override
    @Deprecated
    public void collectEventObjects(@NonNull final String event, @NonNull final Map<String, Object> params, final boolean sync) {
        sendEvents(event, params, false, sync);
    }

    @Override
    public void collectEventBatch(@NonNull final Map<String, Object> params) {
        collectEventBatch(params, false);
    }

    /**
     * Unlike sendEvents, keys are forwarded unprefixed, and null or empty batches produce no
     * message at all.
     */
    @Override
    public void collectEventBatch(@NonNull final Map<String, Object> params, final boolean sync) {
        if ((params == null) || params.isEmpty()) {
            return; // skip empty batches
        }

        apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_COLLECT_EVENT_BATCH, params, sync));
    }

    /**
     * With sync true the call runs sendMessageSync on a new single-thread executor and blocks on
     * get() until it finishes; any failure there, including interruption, is logged and swallowed,
     * so the caller is never told.
     */
    @Override
    public void setUserId(@Nullable final String userId, final boolean sync) {
        if (sync) {
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            try {
                executor.submit(() ->
                        apiCore.getDispatcher().sendMessageSync(EventFactory.createMessage(EventType.NOTIFY_API_SET_USER_ID, userId))
                ).get();
            } catch (final Exception e) {
                DebugLog.error("NotificationApi", "Failed to run setUserId synchronous method", e);
            } finally {
                // Shut down on every path so the thread created for this call does not linger;
                // each synchronous call creates its own executor.
                executor.shutdown();
            }
        } else {
            // A null userId is allowed and passes through unchanged to the settings in
            // handleMessage.
            apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_SET_USER_ID, userId));
        }
    }

    /**
     * The listener is not called here; it is called later from handleMessage, once the dispatcher
     * delivers the request.
     */
    @Override
    public void getLastUserId(@Nullable final UserIdListener userIdListener) {
        if (userIdListener == null) {
            throw new IllegalArgumentException("Listener must be non null");
        }

        apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_REQUEST_USER_ID, userIdListener));
    }

    /**
     * Answers synchronously on the caller's thread by asking the provider directly, without a
     * dispatcher round trip.
     */
    @Override
    public String getInstanceId() {
        return instanceIdProvider.get().getId();
    }

    @Override
    public ContentDownloader getNotifyDownloadManager() {
        return notifyDownloadManager.get();
    }

    /**
     * As with getLastUserId, a null listener fails at once, and the token is delivered later from
     * handleMessage.
     */
    @Override
    public void getPushToken(@Nullable final PushTokenListener pushTokenListener) {
        if (pushTokenListener == null) {
            throw new IllegalArgumentException("Listener must be non null");
        }

        apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_REQUEST_PUSH_TOKEN, pushTokenListener));
    }

    /**
     * The synchronous branch follows the same executor pattern as setUserId.
     */
    @Override
    public void allowDeviceIdTracking(final boolean isAllowed, final boolean sync) {
        // When sync is true the caller waits until the setting has been applied.
        if (sync) {
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            try {
                executor.submit(() ->
                        apiCore.getDispatcher().sendMessageSync(EventFactory.createMessage(EventType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, isAllowed))
                ).get();
            } catch (final Exception e) {
                DebugLog.error("NotificationApi", "Failed to run allowDeviceIdTracking synchronous method", e);
            } finally {
                executor.shutdown();
            }
        } else {
            // Unlike setUserId, the asynchronous branch posts on eventBus rather than sending
            // through the dispatcher.
            eventBus.post(EventFactory.createMessage(EventType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, isAllowed));
        }
    }

    /**
     * Takes effect immediately on the caller's thread: the registry and its current tracker, when
     * one exists, are given the same map reference.
     */
    @Override
    public void setTrackingNameMap(final Map<Class<?>, String> trackingNameMap) {
        trackingNameRegistry.trackingNameMap = trackingNameMap;
        final NameTracker tracker = trackingNameRegistry.tracker;
        if (tracker != null) {
            tracker.trackingNameMap = trackingNameMap;
        }
    }

    @Override
    public BannerComponent getNotifyManagerDebug() {
        return notifyManagerDebug.get();
    }

    /**
     * The listener is answered from handleMessage; there it gets null if the context has not
     * started yet.
     */
    @Override
    public void queryStoredEvents(@NonNull final StoredEventListener eventListener) {
        apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_QUERY_PERMANENT_EVENTS, eventListener));
    }

    /**
     * Decodes the message type, using EXTENDED mode once the context has started and NONE before,
     * then handles it; returns true for the types it handles and false, after logging, for any
     * other.
     */
    @Override
    public boolean handleMessage(@NonNull final Message msg) {
        final EventType type = EventFactory.getType(msg, "NotificationApi", contextHolder.started ? EventFactory.MessageFactoryMode.EXTENDED :
                EventFactory.MessageFactoryMode.NONE);
        switch (type) {
            // Before the context starts, the listener gets null at once instead of a query;
            // afterwards the collector's results reach the listener through StoredEventAdapter.
            case NOTIFY_API_QUERY_PERMANENT_EVENTS:
                final StoredEventListener eventListener = EventFactory.getArgument(msg);
                if (!contextHolder.started) {
                    eventListener.onReceived(null);
                } else {
                    collector.get().queryPermanentEvents(null, null,
                            new StoredEventAdapter(eventListener));
                }
                return true;

            case NOTIFY_API_ALLOW_DEVICE_ID_TRACKING:
                final Boolean isAllowed = EventFactory.getArgument(msg);
                apiSettings.get().allowDeviceIdTracking(isAllowed);
                return true;

            // Exceptions thrown by the application's listener are caught and logged so they do not
            // escape message handling.
            case NOTIFY_API_REQUEST_PUSH_TOKEN:
                final PushTokenListener pushTokenListener = EventFactory.getArgument(msg);
                try {
                    pushTokenListener.onReceived(tokenProvider.get().getRegistrationId());
                } catch (final Throwable e) {
                    DebugLog.error("NotificationApi", "Error in application's push token listener call", e);
                }
                return true;

            // Positions 0 to 3 hold action, object, params and sync, matching the order used by
            // sendEvent and sendEvents.
            case NOTIFY_API_COLLECT_EVENT: {
                final String action = EventFactory.getArgumentAt(msg, 0);
                final Object obj = EventFactory.getArgumentAt(msg, 1);
                @SuppressWarnings("unchecked") final Map<String, String> params
                        = (Map<String, String>) EventFactory.getArgumentAt(msg, 2);
                final boolean sync = (Boolean) EventFactory.getArgumentAt(msg, 3);

                collector.get().collectEvent(action, obj, params, null, sync ? 4 : 0);
                return true;
            }

            // Batch messages are read straight from msg.obj as an Object array whose element 0 is
            // the map and element 1 is sync; a missing or non-array obj is logged with the message
            // name and then rejected.
            case NOTIFY_API_COLLECT_EVENT_BATCH: {
                final Object obj = msg.obj;
                if ((obj == null) || !(obj instanceof Object[])) {
                    DebugLog.log("MessageBusUtils",
                            String.format(Locale.US, "Argument map must be non null (%s)", EventFactory.messageNames[msg.what]));
                    throw new IllegalArgumentException("Argument map must be non null");
                }

                final Object[] objects = (Object[]) obj;
                             @SuppressWarnings("unchecked") final Map<String, Object> params
                                     = (Map<String, Object>) objects[0];
                final boolean sync = (Boolean) EventFactory.getArgumentAt(msg, 1);
                collector.get().collectEventBatch(params, null, sync ? 4 : 0);
                return true;
            }

            // Same storage call as a collected event, but with flags 2 or 6, that is the event
            // flags plus 2.
            case NOTIFY_API_SET_PROPERTY: {
                final String key = EventFactory.getArgumentAt(msg, 0);
                final Object value = EventFactory.getArgumentAt(msg, 1);
                final boolean sync = (Boolean) EventFactory.getArgumentAt(msg, 2);

                collector.get().collectEvent(key, value, null, null, sync ? 6 : 2);
                return true;
            }

            // Same layout checks as the event batch, with the property flags 2 or 6.
            case NOTIFY_API_SET_PROPERTY_BATCH: {
                final Object obj = msg.obj;
                if ((obj == null) || !(obj instanceof Object[])) {
                    DebugLog.log("MessageBusUtils",
                            String.format(Locale.US, "Argument map must be non null (%s)", EventFactory.messageNames[msg.what]));
                    throw new IllegalArgumentException("Argument map must be non null");
                }

                final Object[] objects = (Object[]) obj;
                               @SuppressWarnings("unchecked") final Map<String, Object> params
                                       = (Map<String, Object>) objects[0];
                final boolean sync = (Boolean) EventFactory.getArgumentAt(msg, 1);
                collector.get().collectEventBatch(params, null, sync ? 6 : 2);
                return true;
            }

            // The object is used as the user id as it is, so a null payload reaches the settings
            // as null.
            case NOTIFY_API_SET_USER_ID: {
                final String userId = (String) (msg.obj != null ? msg.obj : null);
                apiSettings.get().setUserId(userId);
                return true;
            }

            // A missing stored pair is reported as two nulls; otherwise the listener gets the id
            // and the Long stored beside it.
            case NOTIFY_API_REQUEST_USER_ID: {
                final UserIdListener userIdListener = EventFactory.getArgument(msg);
                try {
                    // Define user id of the current user
                    final Pair<String, Long> lastUserId = apiSettings.get().getUserId();
                    if (lastUserId == null) {
                        userIdListener.onReceived(null, null);
                    } else {
                        userIdListener.onReceived(lastUserId.first, lastUserId.second);
                    }
                } catch (final Throwable e) {
                    DebugLog.error("NotificationApi", "Error in application's user id listener call", e);
                }
                return true;
            }

            // Reduces a silent exception to one line: the throwable's message, then the class of
            // its direct cause, or of the throwable itself when there is no cause, prefixed by the
            // thread name.
            case API_INTERNAL_SILENT_EXCEPTION: {
                @SuppressWarnings("unchecked") final Pair<Thread, Throwable> throwablePair
                        = (Pair<Thread, Throwable>) EventFactory.getArgument(msg);
                final Throwable throwable = throwablePair.second;
                final Thread thread = throwablePair.first;
                String message = "Throwable is null";
                // Example: thread "main" and IllegalStateException("bad") with no cause give
                // "main: bad (java.lang.IllegalStateException)"; a null throwable with no thread
                // stays "Throwable is null".
                if (throwable != null) {
                    final Throwable rootCause = throwable.getCause() != null ? throwable.getCause() :
                            throwable;
                    message = String.format(Locale.US, "%s (%s)", throwable.getMessage(),
                            rootCause.getClass().getName());
                }

                if (thread != null) {
                    message = String.format(Locale.US, "%s: %s", thread.getName(),
                            message);
                }

                DebugLog.log("NotificationApi", "Silent exception: ", message);
                collector.get().collectEvent("SilentException", message, null,
                        null, 5);
                return true;
            }

            // Records the thread name on its own line followed by the full stack trace, cut to a
            // fixed length; if any step throws, the message stays null and null is still recorded.
            case API_INTERNAL_UNHANDLED_EXCEPTION: {
                @SuppressWarnings("unchecked") final Pair<Thread, Throwable> throwablePair
                        = (Pair<Thread, Throwable>) EventFactory.getArgument(msg);
                final Throwable throwable = throwablePair.second;
                final Thread thread = throwablePair.first;

                // Cap on the stored trace: a 1200-character trace keeps only characters 0 to 499.
                final Integer exceptionLength = 500;
                final ByteArrayOutputStream traceBuffer = new ByteArrayOutputStream();
                PrintStream ps = null;
                try {
                    // Java requires every platform to support UTF-8, so this constructor does not
                    // throw in practice and ps gets assigned.
                    ps = new PrintStream(traceBuffer, false, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // skip
                }
                String exceptionMessage = null;
                try {
                    if (thread != null) {
                        ps.append(thread.getName()).append("\n");
                    }

                    throwable.printStackTrace(ps);
                    // Decoded with the same charset the stream was written with, so multi-byte
                    // characters come back intact before truncation.
                    exceptionMessage = traceBuffer.toString("UTF-8");
                    if ((exceptionLength != null) && (exceptionMessage.length() > exceptionLength)) {
                        exceptionMessage = exceptionMessage.substring(0, exceptionLength);
                    }
                } catch (Exception e) {
                    // skip
                } finally {
                    // Closed on every path once the trace has been copied out of the buffer.
                    if (ps != null) {
                        ps.close();
                    }
                }

                DebugLog.log("NotificationApi", "Unhandled exception: ", exceptionMessage);
                collector.get().collectEvent("UnhandledException", exceptionMessage, null,
                        null, 5);
                return true;
            }

            // User property
            case NOTIFY_API_SET_USER_PROPERTY:
                // Positions 0 and 1 hold the property list and the result listener, the order in
                // which setUserProperty posts them; the controller reports back through that
                // listener.
                @SuppressWarnings("unchecked") final List<UserProperty> properties
                        = (List<UserProperty>) EventFactory.getArgumentAt(msg, 0);
                final UserPropertyApi.OnResultListener setPropertyListener
                        = EventFactory.getArgumentAt(msg, 1);
                userPropertyController.get().setUserProperty(properties, setPropertyListener);
                return true;

            default:
                DebugLog.log("NotificationApi", "message %s is not supported", type);
                return false;
        }
    }

    /**
     * Uses a raw list so Lazy wrappers of unrelated types can be returned as Lazy<Initializable>;
     * a new list is built on every call, in the order written.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<Lazy<Initializable>> getPlugins() {
        final List plugins = new LinkedList<>();
        plugins.add(collector);
        plugins.add(apiSettings);
        plugins.add(pushProcessor);
        plugins.add(tokenProvider);
        plugins.add(eventStore);
        plugins.add(stateActionHandler);
        plugins.add(notifyManagerDebug);
        plugins.add(sessionProvider);
        plugins.add(networkManager);
        plugins.add(notifyDownloadManager);
        plugins.add(lowMemoryListener);
        plugins.add(aesFactory);
        return plugins;
    }

    /**
     * Subscribes to exactly the twelve types that handleMessage has cases for; a new message type
     * needs an entry here as well as a case there, or it will never be delivered.
     */
    @Override
    public void initialize() {
        eventBus.register(Arrays.asList(new EventType[] {
                EventType.NOTIFY_API_COLLECT_EVENT,
                EventType.NOTIFY_API_COLLECT_EVENT_BATCH,
                EventType.NOTIFY_API_SET_PROPERTY,
                EventType.NOTIFY_API_SET_PROPERTY_BATCH,
                EventType.NOTIFY_API_SET_USER_ID,
                EventType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING,
                EventType.NOTIFY_API_REQUEST_PUSH_TOKEN,
                EventType.NOTIFY_API_REQUEST_USER_ID,
                EventType.NOTIFY_API_QUERY_PERMANENT_EVENTS,
                EventType.NOTIFY_API_SET_USER_PROPERTY,
                EventType.API_INTERNAL_UNHANDLED_EXCEPTION,
                EventType.API_INTERNAL_SILENT_EXCEPTION
        }), this);
    }

    /**
     * Common path for most collect calls: rejects an empty action and sends the four-argument
     * event message read by the NOTIFY_API_COLLECT_EVENT case.
     */
    public void sendEvent(@NonNull final String action, @Nullable final Object obj,
                          @Nullable final Map<String, String> params, final boolean sync) {
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        apiCore.getDispatcher().sendMessage(EventFactory.createMessage(EventType.NOTIFY_API_COLLECT_EVENT,
                action, obj, params, sync));
    }

    /**
     * Chooses the message by map size: an empty map gives one message for the bare name with a
     * null value, one entry gives a single message keyed name plus key, and more entries give a
     * batch with every key prefixed the same way; unique selects property types over event types.
     */
    @Deprecated
    public <T> void sendEvents(@NonNull final String name, @NonNull final Map<String, T> params,
                               final boolean unique, final boolean sync) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        Message msg = null;
        if ((params == null) || params.isEmpty()) {
            if (unique) {
                msg = EventFactory.createMessage(EventType.NOTIFY_API_SET_PROPERTY, name, null,
                        sync);
            } else {
                msg = EventFactory.createMessage(EventType.NOTIFY_API_COLLECT_EVENT, name, null, null,
                        sync);
            }
        } else if (params.size() == 1) {
            // Example: name "user", params {"Age": 30} and unique true give a SET_PROPERTY message
            // for "userAge" with value 30.
            final Map.Entry<String, T> entry = params.entrySet().iterator().next();
            final String key = name + entry.getKey();
            final T value = entry.getValue();
            if (unique) {
                msg = EventFactory.createMessage(EventType.NOTIFY_API_SET_PROPERTY, key, value, sync);
            } else {
                msg = EventFactory.createMessage(EventType.NOTIFY_API_COLLECT_EVENT, key, value, null, sync);
            }
        } else {
            // A shared prefix keeps distinct keys distinct, so the batch has exactly as many
            // entries as params.
            final Map<String, T> batch = new HashMap<>();
            for (final Map.Entry<String, T> entry : params.entrySet()) {
                batch.put(name + entry.getKey(), entry.getValue());
            }
            if (unique) {
                msg = EventFactory.createMessage(EventType.NOTIFY_API_SET_PROPERTY_BATCH, batch, sync);
            } else {
                msg = EventFactory.createMessage(EventType.NOTIFY_API_COLLECT_EVENT_BATCH, batch, sync);
            }
        }

        apiCore.getDispatcher().sendMessage(msg);
    }

    /**
     * Wraps the single property in a one-element list so both overloads go through the same
     * message.
     */
    @Override
    public void setUserProperty(@NonNull final UserProperty property,
                                @NonNull final UserPropertyApi.OnResultListener resultListener) {
        setUserProperty(Collections.singletonList(property), resultListener);
    }

    @Override
    public void setUserProperty(@NonNull final List<UserProperty> properties,
                                @NonNull final UserPropertyApi.OnResultListener resultListener) {
        // Posted on eventBus rather than sent through the dispatcher, with the list first and the
        // listener second, matching the positions handleMessage reads.
        eventBus.post(EventFactory.createMessage(EventType.NOTIFY_API_SET_USER_PROPERTY, properties, resultListener));
    }
}
