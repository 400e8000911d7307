/*
 * Accepts single events and batches, checks them against a send throttle, a size validator and a
 * key filter, notifies in-process listeners, and hands each surviving event to the event store
 * with the session id and a server timestamp. Uploads are driven by messages from the event bus
 * and the dispatcher. Each stored batch, periodic alarm or delayed check goes through
 * scheduleReport, which compares the "events_last_report" preference with getUploadTimeout and
 * either uploads at once or posts a delayed check. A successful upload response removes the sent
 * events from the store. The "events_has_immediate" preference and the wake lock are shared by the
 * collect paths, the message handler and the timeout logic. initialize must run before any bus
 * messages reach this handler.
 */
package lanrabex.notifyapi

import android.os.Message
import android.text.TextUtils
import dagger.Lazy
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.min
import lanrabex.actions.ApiRequests
import lanrabex.actions.StateActionHandler
import lanrabex.events.EventBus
import lanrabex.events.EventFactory
import lanrabex.events.EventType
import lanrabex.events.MessageHandler
import lanrabex.core.KeyValueStore
import lanrabex.core.LockController
import lanrabex.di.AlarmManager
import lanrabex.di.DispatcherComponent
import lanrabex.request.MessageExtras
import lanrabex.events.EventStore
import lanrabex.support.DebugLog
import lanrabex.support.ErrorLog
import lanrabex.support.SendThrottle
import ru.pelraro.lanrabex.api.NotifyApiSettings
import ru.pelraro.lanrabex.requests.EventsApiRequest
import ru.pelraro.lanrabex.storage.eventsdb.Event
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener
import ru.pelraro.notify.core.api.NotifyModule
import ru.pelraro.notify.core.requests.response.ResponseBase

/**
 * Most dependencies are Lazy and are resolved with get() at each use, so the store, preferences
 * and settings are only built once an event or message needs them.
 */
class EventManager @Inject constructor(
    val eventBus: EventBus,
    val handlerHolder: DispatcherComponent,
    val sessionProvider: SessionProvider,
    val contextHolder: NotifyModule.ContextHolder,
    val alarmBuilderFactory: Lazy<AlarmManager>,
    val requestSender: Lazy<StateActionHandler>,
    val preferences: Lazy<KeyValueStore>,
    val eventsStorage: Lazy<EventStore>,
    val apiSettings: Lazy<NotifyApiSettings>,
    val requestFactory: Lazy<MessageExtras>,
    val wakeLockHolder: Lazy<LockController>,
) : MessageHandler, EventsStorage {

    /**
     * Every event that is not sum-only is checked here. When canSend is false the event is dropped
     * without any log of its key, and a whole batch counts as a single send.
     */
    val sendThrottle = SendThrottle()
    /**
     * Maps an event key to its callbacks. addListener and removeListener change it, and emitEvent
     * reads it.
     */
    val listenersHandler = ListenerRegistry()
    /**
     * Counts events handed to storage and not yet confirmed. The Int payload of
     * EVENT_STORAGE_EVENTS_COLLECTED lowers it, and a value of zero lets the immediate-event wake
     * lock go.
     */
    var uncollectedCount: Int = 0
    /**
     * eventFlags acts as an allow map from key to Boolean, and mapLegacyKey returns the key and
     * value an event is stored under.
     */
    val eventsFilter: NotifyKeyMapper = NotifyKeyMapper()

    /**
     * Mutable holder that lets the storage callback pass events back to the thread blocked in
     * queryTemporaryEventsSync. It stays null if the query fails or times out.
     */
    class QueryResult {
        var events: List<Event>? = null
    }

    /**
     * Counts the latch down on success and on error, so a failed query releases the waiting thread
     * at once and does not wait out the timeout.
     */
    class StorageRequestListener internal constructor(
        private val queryResult: QueryResult,
        private val latch: CountDownLatch,
    ) : EventsListener {
        override fun onCompleted(count: Long, events: List<Event>) {
            queryResult.events = events
            DebugLog.debug(TAG, "Storage request completed (count = %d)", events.size)
            latch.countDown()
        }

        override fun onError(e: Exception) {
            latch.countDown()
            ErrorLog.error(TAG, "Storage request failed", e)
        }
    }

    /**
     * Stamps the event with the current time converted to server time, which is later stored as
     * its received time and as any immediate-flag timestamp.
     */
    override fun collectEvent(eventTypeId: String, value: Any?, extProperties: Map<String, String>?, metadata: String?, eventFlags: Int) {
        this.collectEventInternal(eventTypeId, value, extProperties, metadata, this.apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis()), eventFlags)
    }

    /**
     * All entries are validated before anything is stored, so one invalid key or value rejects the
     * whole batch.
     */
    override fun collectEventBatch(events: MutableMap<String, Any?>, metadata: String?, eventFlags: Int) {
        if (!Event.isSumOnly(eventFlags) && !this.sendThrottle.canSend()) {
            DebugLog.warn(TAG, "Too fast event sending detected (discard current)")
            return
        }
        if (events == null) {
            DebugLog.warn(TAG, "Null event mapping is not allowed")
        } else if (events.entries.all { validateEvent(it.key, it.value, null, eventFlags, this.contextHolder.started) }) {
            // now is the timestamp listeners see, and serverTimestamp goes to storage and to the
            // immediate flag.
            val now = System.currentTimeMillis()
            val serverTimestamp = this.apiSettings.get().convertToServerTimeStamp(now)
            // Filtering and key mapping work on a copy: the caller's map is iterated but never
            // changed.
            val batch: MutableMap<String, Any?> = HashMap(events)
            // Iterates the caller's map so batch can be edited freely. Listeners get the original
            // key and value, even for keys the filter later drops. collectEventInternal instead
            // emits only allowed keys, and emits them after mapping.
            val it: Iterator<Map.Entry<String, Any?>> = events.entries.iterator()
            while (it.hasNext()) {
                val next: Map.Entry<String, Any?> = it.next()
                this.emitEvent(next.key, next.value, now)
                // Keys missing from the filter pass with a warning. Keys mapped to false are
                // removed from the batch.
                val isKeyActual = if (!this.eventsFilter.eventFlags.containsKey(next.key)) {
                    DebugLog.warn("EventsFilter", "Collecting an unknown event with key %s", next.key)
                    true
                } else {
                    this.eventsFilter.eventFlags.getValue(next.key)
                }
                if (!isKeyActual) {
                    batch.remove(next.key)
                    continue
                }
                // Same key: only the value is replaced. New key: the old entry is removed and the
                // new one is inserted. If two input keys map to one new key, the later one in
                // iteration order wins.
                val mappedEvent = this.eventsFilter.mapLegacyKey(next.key, next.value)
                if (mappedEvent.first == next.key) {
                    batch[next.key] = mappedEvent.second
                } else {
                    batch.remove(next.key)
                    batch.put(mappedEvent.first, mappedEvent.second)
                }
            }
            // flag bit 4 marks events that must be reported immediately
            if ((eventFlags and 4) == 4) {
                // The timestamp's presence later cuts the upload timeout to 10 seconds and makes a
                // successful upload recheck for unsent events.
                this.preferences.get().putValue("events_has_immediate", serverTimestamp).commit()
                // This lock is released in the EVENT_STORAGE_EVENTS_COLLECTED branch once the
                // count reaches zero, or on API_RESET.
                this.wakeLockHolder.get().acquireLock(this, false, 0)
            }
            // Counts entries after filtering. For example, three entries with one key mapped to
            // false add 2.
            this.uncollectedCount += batch.size
            eventsStorage.get().collectEventBatch(batch, sessionProvider.session.getSessionId(), metadata, eventFlags, serverTimestamp)
            return
        }
        // An invalid batch is silently ignored outside debug mode. In debug mode it throws.
        if (!this.contextHolder.debugMode) {
            return
        }
        throw RuntimeException("Not valid key, value or properties for event batch")
    }

    override fun queryPermanentEvents(whereSelection: String?, orderBy: String?, listener: EventsListener) {
        eventsStorage.get().queryPermanentEvents(whereSelection, orderBy, listener)
    }

    /**
     * Blocks the calling thread until the storage callback fires or 120 seconds pass. A timeout or
     * an interrupt falls through with whatever the callback managed to set.
     */
    override fun queryTemporaryEventsSync(limit: Int, excludedEvents: List<Event>?): List<Event> {
        if (limit > 0) {
            val queryResult = QueryResult()
            val latch = CountDownLatch(1)
            this.eventsStorage.get().queryTemporaryEvents(limit, excludedEvents, StorageRequestListener(queryResult, latch))
            try {
                if (!latch.await(120000, TimeUnit.MILLISECONDS)) {
                    ErrorLog.error(TAG, "Timeout to storage request expired", IllegalStateException("Timeout to storage request expired"))
                }
            } catch (e: InterruptedException) {
                DebugLog.debug(TAG, "Failed to wait for storage", e)
            }
            // Callers never get null: a failed, timed-out or interrupted query yields an empty
            // list. A limit of zero or less throws instead.
            var events: List<Event>? = queryResult.events
            if (events == null) {
                events = ArrayList()
            }
            return events
        }
        throw IllegalArgumentException("Count must be greater than 0")
    }

    override fun initialize() {
        // These six event types are the only ones handleMessage acts on. Every other type returns
        // false.
        this.eventBus.register(listOf(EventType.EVENT_MANAGER_PERIODIC_REPORT, EventType.EVENT_MANAGER_CHECK_REPORT, EventType.EVENT_MANAGER_FIRST_REPORT, EventType.EVENT_STORAGE_EVENTS_COLLECTED, EventType.SERVER_ACTION_RESULT, EventType.API_RESET), this)
        DebugLog.info(TAG, "Check unreported events")
        val builder = alarmBuilderFactory.get().createBuilder()
        // The action string identifies this alarm. API_RESET builds a builder with the same action
        // so it can cancel it.
        builder.intent.setAction(EventType.EVENT_MANAGER_PERIODIC_REPORT.name)
        builder.repeating = true
        // 43,200,000 ms is a repeating 12-hour alarm that posts PERIODIC_REPORT and so re-enters
        // scheduleReport.
        builder.setIntervalMillis(43200000L).start()
        this.eventsStorage.get().queryTemporaryEventsCount(object : EventsListener {
            override fun onCompleted(count: Long, events: List<Event>) {
                DebugLog.info(TAG, "Unreported events on start count: %d", count)
                // If events survived from an earlier run, a CHECK_REPORT is posted so they get
                // scheduled without waiting for a new event.
                if (count > 0) {
                    eventBus.post(EventFactory.create(EventType.EVENT_MANAGER_CHECK_REPORT, null))
                }
            }

            override fun onError(e: Exception) {
                ErrorLog.error(TAG, "Failed to check events count", e)
            }
        })
    }

    override fun handleMessage(message: Message): Boolean {
        // Returns true only for handled messages. The parse mode is EXTENDED only when the context
        // is started.
        when (EventFactory.parseType(message, TAG, if (this.contextHolder.started) EventFactory.MessageFactoryMode.EXTENDED else EventFactory.MessageFactoryMode.NONE)) {
            EventType.SERVER_ACTION_RESULT -> {
                val response = EventFactory.extractPayload<ResponseBase<*>>(message)
                DebugLog.info(TAG, "Handle action response: %s", response)
                val request = response.request as? EventsApiRequest
                // Failed responses, and responses to requests other than EventsApiRequest, are
                // left unhandled.
                if (!response.isSuccessful || request == null) {
                    return false
                }
                val sentEvents = request.sentEvents
                DebugLog.info(TAG, "Uploaded events count: %s", sentEvents?.size)
                if (sentEvents != null) {
                    DebugLog.debug(TAG, "Remove uploaded events count: %d", sentEvents.size)
                    // Restarts the report interval from the moment the upload was confirmed.
                    this.preferences.get().putValue("events_last_report", System.currentTimeMillis()).commit()
                    this.eventsStorage.get().removeTemporaryEvents(sentEvents)
                }
                // The immediate flag is not cleared here. Its presence only triggers a fresh count
                // of temporary events through UnreportedEventsListener.
                val value = this.preferences.get().getValue("events_has_immediate")
                if (value != null) {
                    DebugLog.info(TAG, "Check unsent events due to immediate event flag (timestamp: %s)", value)
                    this.eventsStorage.get().queryTemporaryEventsCount(UnreportedEventsListener(this))
                }
                return true
            }
            EventType.EVENT_STORAGE_EVENTS_COLLECTED -> {
                // Clamped at zero because storage may report more events than this instance
                // counted, for example after a reset. The wake lock taken for an immediate event
                // is released once nothing is pending, or at a reset.
                uncollectedCount -= EventFactory.extractPayload<Int>(message)
                if (uncollectedCount < 0) {
                    uncollectedCount = 0
                }
                if (contextHolder.started) {
                    DebugLog.info(TAG, "Uncollected event count: %d", uncollectedCount)
                }
                if (uncollectedCount == 0 && this.preferences.get().getValue("events_has_immediate") != null) {
                    this.wakeLockHolder.get().releaseLock(this)
                }
                // Every confirmed batch re-evaluates the schedule, so a pending immediate event
                // can move the next upload closer.
                scheduleReport()
                return true
            }
            // The periodic alarm and the delayed check both land here, and scheduleReport decides
            // whether the interval has already passed.
            EventType.EVENT_MANAGER_PERIODIC_REPORT, EventType.EVENT_MANAGER_CHECK_REPORT -> {
                scheduleReport()
                return true
            }
            // The first report skips the interval check. It returns false when the upload feature
            // is disabled.
            EventType.EVENT_MANAGER_FIRST_REPORT -> return uploadEvents()
            EventType.API_RESET -> {
                DebugLog.info(TAG, "reset state and events")
                val builder = this.alarmBuilderFactory.get().createBuilder()
                builder.intent.setAction(EventType.EVENT_MANAGER_PERIODIC_REPORT.name)
                builder.cancel()
                // Removing "events_last_report" makes the next scheduleReport take its
                // first-report branch. Deleting the store drops all pending events.
                this.preferences.get().removeValue("events_has_immediate").removeValue("events_last_report").commit()
                this.wakeLockHolder.get().releaseLock(this)
                this.eventsStorage.get().delete()
                return true
            }
            else -> return false
        }
    }

    /**
     * Records the report time before sending, so scheduleReport measures the next interval from
     * the start of this upload even if the request fails.
     */
    fun uploadEvents(): Boolean {
        DebugLog.info(TAG, "Start upload event request")
        if (this.apiSettings.get().isFeatureEnabled("notify_upload_events")) {
            this.preferences.get().putValue("events_last_report", System.currentTimeMillis()).commit()
            ApiRequests.sendRequest(TAG, this.requestSender.get(), this.requestFactory.get().eventsApiRequest())
            return true
        }
        return false
    }

    /**
     * Lists are created on first use. The same callback added twice for a key is called twice per
     * event.
     */
    override fun addListener(eventTypes: List<String>, callback: NamedEventHandler) {
        for (eventType in eventTypes) {
            var listeners = this.listenersHandler.listeners[eventType]
            if (listeners == null) {
                listeners = ArrayList()
                listenersHandler.listeners[eventType] = listeners
            }
            listeners.add(callback)
        }
    }

    override fun removeListener(eventTypes: List<String>, callback: NamedEventHandler) {
        for (eventType in eventTypes) {
            // Removes one occurrence per key. A missing key or callback is only logged, together
            // with a stack trace.
            if (this.listenersHandler.listeners[eventType]?.remove(callback) != true) {
                DebugLog.debug("EventListenersHandlerDelegate", RuntimeException(), "Trying remove listener, but listener not register with this event (%s)", eventType)
            }
        }
    }

    /**
     * Only keys with registered callbacks do anything. The value is passed as its toString form,
     * and null stays null.
     */
    fun emitEvent(eventTypeId: String, value: Any?, timestamp: Long?) {
        val listeners = listenersHandler.listeners[eventTypeId]
        if (listeners != null) {
            DebugLog.debug("EventListenersHandlerDelegate", "Emit event %s (%s) to %s listeners", eventTypeId, value, listeners.size)
            // Iterating a copy lets a callback add or remove listeners during dispatch without
            // breaking the loop.
            for (listener in ArrayList(listeners)) {
                listener.handleEventWithName(eventTypeId, value?.toString(), timestamp)
            }
        }
    }

    /**
     * Steps run in order: throttle, validate, filter, map, emit, immediate flag, count, store.
     * receivedTime is already in server time.
     */
    fun collectEventInternal(eventTypeId: String, value: Any?, extProperties: Map<String, String>?, metadata: String?, receivedTime: Long, eventFlags: Int) {
        if (!Event.isSumOnly(eventFlags) && !this.sendThrottle.canSend()) {
            DebugLog.warn(TAG, "Too fast event sending detected (discard current)")
            return
        }
        if (!validateEvent(eventTypeId, value, extProperties, eventFlags, this.contextHolder.started)) {
            if (!contextHolder.debugMode) {
                return
            }
            throw RuntimeException("Not valid key, value or properties for event $eventTypeId")
        }
        if (!this.eventsFilter.eventFlags.containsKey(eventTypeId)) {
            DebugLog.warn("EventsFilter", "Collecting an unknown event with key %s", eventTypeId)
        } else if (!this.eventsFilter.eventFlags.getValue(eventTypeId)) {
            // A key mapped to false is dropped before emission, so listeners never see it.
            return
        }
        val mappedEvent = this.eventsFilter.mapLegacyKey(eventTypeId, value)
        val mappedValue = mappedEvent.second
        val mappedEventTypeId = mappedEvent.first
        // Listeners get the mapped key and local wall-clock time, not receivedTime.
        emitEvent(mappedEventTypeId, mappedValue, System.currentTimeMillis())
        // flag bit 4 marks events that must be reported immediately
        if ((eventFlags and 4) == 4) {
            this.preferences.get().putValue("events_has_immediate", receivedTime).commit()
            this.wakeLockHolder.get().acquireLock(this, false, 0)
        }
        uncollectedCount += 1
        eventsStorage.get().collectEvent(mappedEventTypeId, mappedValue, extProperties, sessionProvider.session.getSessionId(), metadata, eventFlags, receivedTime)
    }

    /**
     * There are three cases. With no previous report, it records now and posts FIRST_REPORT after
     * min(20 s, timeout). When the elapsed time is negative or past the timeout, it uploads at
     * once. Otherwise it posts a CHECK_REPORT for the remaining time. Pending messages are removed
     * first, so at most one check stays queued.
     */
    fun scheduleReport() {
        val lastReport = this.preferences.get().getLongValue("events_last_report", null)
        val now = System.currentTimeMillis()
        if (lastReport == null) {
            DebugLog.info(TAG, "First event report for instance scheduled")
            this.preferences.get().putValue("events_last_report", now).commit()
            // With the immediate flag set the timeout is 10,000, so the delay is 10,000 ms.
            // Otherwise the timeout is at least 60,000 and the delay is 20,000 ms.
            val delay = min( 20_000L, getUploadTimeout())
            DebugLog.info(TAG, "Schedule first report in %d", delay)
            handlerHolder.dispatcher.removeMessages(EventType.EVENT_MANAGER_CHECK_REPORT.ordinal)
            val firstReportEvent = EventType.EVENT_MANAGER_FIRST_REPORT
            handlerHolder.dispatcher.removeMessages(firstReportEvent.ordinal)
            if (delay == 0L) {
                this.uploadEvents()
            } else {
                handlerHolder.dispatcher.sendEmptyMessageDelayed(firstReportEvent.ordinal, delay)
            }
        } else {
            val elapsed = now - lastReport
            // A negative elapsed value means the clock went back past the last report. That is
            // treated as overdue rather than left waiting.
            if (elapsed < 0 || elapsed > this.getUploadTimeout()) {
                DebugLog.info(TAG, "Schedule report in %d", 0L)
                handlerHolder.dispatcher.removeMessages(EventType.EVENT_MANAGER_CHECK_REPORT.ordinal)
                this.uploadEvents()
            } else {
                // For example, a timeout of 60,000 and an elapsed time of 45,000 leave a check
                // scheduled in 15,000 ms.
                val timeout = this.getUploadTimeout() - elapsed
                DebugLog.info(TAG, "Schedule report in %d", timeout)
                val checkEvent = EventType.EVENT_MANAGER_CHECK_REPORT
                handlerHolder.dispatcher.removeMessages(checkEvent.ordinal)
                if (timeout == 0L) {
                    this.uploadEvents()
                } else {
                    handlerHolder.dispatcher.sendEmptyMessageDelayed(checkEvent.ordinal, timeout)
                }
            }
        }
    }

    /**
     * A pending immediate event forces 10 seconds. Otherwise the server value is used only when it
     * is at least the fallback of 60 s (started) or 600 s (not started). For example, started with
     * 30,000 gives 60,000, while not started with 120,000 gives 600,000.
     */
    fun getUploadTimeout(): Long {
        if (this.preferences.get().getValue("events_has_immediate") != null) {
            return 10000
        }
        val uploadEventsTimeout: Long? = apiSettings.get().uploadEventsTimeout
        val fallback: Long = if (this.contextHolder.started) {
            60000
        } else {
            600000L
        }
        return if (uploadEventsTimeout != null && uploadEventsTimeout > 0 && uploadEventsTimeout >= fallback) {
            uploadEventsTimeout
        } else {
            fallback
        }
    }

    companion object {
        private const val TAG: String = "EventManager"

        /**
         * The key must be 1 to 100 characters. Bad characters only produce a warning, and only
         * when started. With neither value nor properties the event is valid. Otherwise the value
         * and each property value must pass isValidValue.
         */
        fun validateEvent(key: String, value: Any?, properties: Map<String, String>?, eventFlags: Int, isStarted: Boolean): Boolean {
            if (TextUtils.isEmpty(key) || key.length > 100) {
                DebugLog.warn(TAG, "Empty or too big key: %s", key)
                return false
            }
            if (isStarted && !key.all { it.isLetterOrDigit() || it == '_' }) {
                DebugLog.warn(TAG, "Invalid key name: %s (must contain only alphanumeric symbols and '_')", key)
            }
            if (value == null && properties == null) {
                return true
            }
            if (value != null && !isValidValue(eventFlags, value)) {
                return false
            }
            if (properties != null) {
                for (entry in properties.entries) {
                    if (!isValidValue(eventFlags, entry.value)) {
                        return false
                    }
                }
            }
            return true
        }

        /**
         * Numbers are always accepted. Strings, and the string form of anything else, are limited
         * to 200 characters, or 500 with flag bit 1.
         */
        fun isValidValue(eventFlags: Int, value: Any): Boolean {
            if (value is String) {
                // flag bit 1 raises the allowed value length
                val maxSize = if ((eventFlags and 1) == 1) 500 else 200
                return if (value.length <= maxSize) {
                    true
                } else {
                    DebugLog.warn(TAG, "Too big value: %s", value)
                    false
                }
            }
            if (value !is Number) {
                val stringValue: String
                // Int, long and String arrays are rendered element by element, so intArrayOf(1, 2)
                // becomes "[1, 2]", which is 6 characters. Other arrays fall back to the default
                // array toString.
                if (value.javaClass.isArray) {
                    val componentType: Class<*> = value.javaClass.componentType
                    stringValue = if (componentType == Int::class.javaPrimitiveType) {
                        Arrays.toString(value as IntArray)
                    } else if (componentType == Long::class.javaPrimitiveType) {
                        Arrays.toString(value as LongArray)
                    } else if (componentType == String::class.java) {
                        Arrays.toString(value as Array<String?>)
                    } else {
                        value.toString()
                    }
                } else {
                    stringValue = value.toString()
                }
                val maxSize = if ((eventFlags and 1) == 1) 500 else 200
                return if (stringValue.length <= maxSize) {
                    true
                } else {
                    DebugLog.warn(TAG, "Too big value: %s", stringValue)
                    false
                }
            }
            return true
        }
    }
}
