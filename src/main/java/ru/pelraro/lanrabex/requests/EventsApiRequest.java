/*
 * Uploads stored events to the instance events endpoint as one JSON body. getPostData queries
 * temporary events from EventsStorage and splits them into EventGroups by time bucket, a
 * 1000-entry cap and intervalEnd markers, optionally merging equal events. It serializes the
 * groups through buildRequestBody, and if the body reaches 500000 bytes it asks for fewer events
 * and tries again. The packed events and their bytes are cached in pendingEvents and preparedJson,
 * so a repeated call can reuse them. parseJsonAnswer copies pendingEvents into sentEvents only on
 * success, and execute turns an empty queue into an OK response.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lanrabex.core.AppInstance;
import lanrabex.core.KeyValueStore;
import lanrabex.support.DebugLog;
import lanrabex.annotation.JsonParser;
import lanrabex.notifyapi.AppConfig;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.request.NotifyApiRequestBase;
import lanrabex.eventfilter.EventGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.response.EventsApiResponse;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class EventsApiRequest extends NotifyApiRequestBase {

    @NonNull
    @Override
    public final String getApiNameForStatistics() {
        return "events";
    }

    /**
     * Collaborators come from the constructor: appInfo and settings feed the common parameters,
     * settings also supplies upload limits and flags, and eventsStorage is the source of events.
     */
    public final AppConfig appInfo;
    public final NotifyApiSettings settings;
    public final EventsStorage eventsStorage;

    /**
     * Holds the events packed into the last built body and the body itself; both are cleared
     * before a rebuild and set together just before getPostData returns new bytes.
     */
    public LinkedList<Event> pendingEvents;
    public byte[] preparedJson;

    /**
     * Set from pendingEvents in parseJsonAnswer when the server reports success; volatile so a
     * read from another thread sees the latest assignment.
     */
    public volatile LinkedList<Event> sentEvents;

    public EventsApiRequest(@NonNull AppInstance environment, @NonNull NetworkManager manager,
                            @NonNull AppConfig appInfo,
                            @NonNull NotifyModule.ContextHolder contextHolder,
                            @NonNull NotifyApiSettings settings,
                            @NonNull EventsStorage eventsStorage) {
        super(environment, manager, contextHolder, new ConstantRequestData("events", null));
        this.appInfo = appInfo;
        this.settings = settings;
        this.eventsStorage = eventsStorage;
    }

    @Override
    public final String getMethodName() { return String.format("%s/%s/%s", "instance", environment.getId(), "events"); }

    @Nullable
    @Override
    public final byte[] getPostData() throws ClientException {
        Integer maximumEventsCount = settings.getMaxEventsPerUpload();
        // Both limits take the configured maximum only when it is larger: a maximum of 300 gives
        // 500 to request and 300 to upload, a maximum of 100 gives 500 and 200, and null gives 500
        // and 200.
        int eventsToRequest = (maximumEventsCount == null) ? 500 : Math.max(500, maximumEventsCount);
        List<Event> events;
        LinkedList<Event> excludeEvents = pendingEvents;
        if ((events = eventsStorage.queryTemporaryEventsSync(eventsToRequest, excludeEvents)).isEmpty()) {
            DebugLog.log("EventsApiRequest", "There are no available events for upload");
            throw new EmptyEventsException();
        } else {
            // Reuse needs the storage to return the very list object passed in as its second
            // argument (a reference check, not element equality) plus a cached body; any other
            // result drops the cache and rebuilds.
            if (events == excludeEvents && preparedJson != null) {
                DebugLog.verbose("EventsApiRequest", "Use already prepared json (events (size: %d) are equal)", pendingEvents.size());
                return preparedJson;
            } else {
                pendingEvents = null;
                preparedJson = null;
                int eventsToUpload = (maximumEventsCount == null) ? 200 : Math.max(200, maximumEventsCount);
                // Aggregation is switched on by the notify_use_aggregation feature; a null or zero
                // split interval falls back to one day further down.
                boolean useAggregation = settings.isFeatureEnabled("notify_use_aggregation");
                Long eventsSplitInterval = settings.getEventsSplitInterval();
                int iteration = 0;

                // Each pass groups the current events and serializes them; a pass repeats only
                // when the body was too large and a smaller query returned events, at most 100
                // times before ending with a ClientException.
                while (iteration < 100) {
                    DebugLog.verbose("EventsApiRequest", "Query events params (to request: %d, to upload: %d, split: %s, aggregation: %s)", eventsToRequest, eventsToUpload, eventsSplitInterval, useAggregation);
                    LinkedList<Event> selectedEvents = new LinkedList<>();
                    LinkedList<Event> rejectedEvents = new LinkedList<>();
                    List<EventGroup> uploadEventsGroups;
                    if (events.isEmpty()) {
                        uploadEventsGroups = Collections.emptyList();
                    } else {
                        selectedEvents.clear();
                        rejectedEvents.clear();
                        DebugLog.verbose("EventFilter", "Filter input events count: %d", events.size());
                        LinkedList<EventGroup> groups = new LinkedList<>();
                        EventGroup group = new EventGroup();
                        // The first group opens at the first event's timestamp before the loop, so
                        // its bucket comparison has a starting point.
                        group.from = events.get(0).timestamp;
                        // events are grouped by split interval (one day by default)
                        long splitInterval = (eventsSplitInterval != null && eventsSplitInterval != 0L) ? eventsSplitInterval : DateUtils.DAY_IN_MILLIS;
                        int uploadCount = 0;
                        Event previousEvent = null;
                        for (Event event : events) {
                            // Once eventsToUpload entries have been counted, every later event
                            // goes to rejectedEvents and is left out of both the groups and
                            // pendingEvents.
                            if (uploadCount >= eventsToUpload) {
                                rejectedEvents.add(event);
                                continue;
                            }
                            selectedEvents.add(event);
                            // A previous event whose intervalEnd flag is true forces the current
                            // event into a new group.
                            boolean closesGroup = previousEvent != null && previousEvent.intervalEnd != null && previousEvent.intervalEnd;
                            // Buckets are timestamp / splitInterval with integer division, so with
                            // one day (86400000 ms) timestamps 86399999 and 86400000 land in
                            // buckets 0 and 1 and split groups though they are 1 ms apart; a group
                            // also closes when it already holds 1000 entries.
                            if (event.timestamp / splitInterval == group.from / splitInterval && group.events.size() < 1000 && !closesGroup) {
                                if (useAggregation) {
                                    // Under aggregation an equal event already in the group
                                    // absorbs this one through join and does not add to
                                    // uploadCount, so repeated events cost one slot.
                                    Event aggregatedEvent = group.aggregated.get(event);
                                    if (aggregatedEvent == null) {
                                        group.events.add(event);
                                        uploadCount++;
                                        group.aggregated.put(event, event);
                                    } else {
                                        aggregatedEvent.join(event);
                                    }
                                } else {
                                    group.events.add(event);
                                    uploadCount++;
                                }
                            } else {
                                // The old group is stored only if it has entries, and its to is
                                // the timestamp of its last added entry; the current event then
                                // opens a new group, counts toward uploadCount and, under
                                // aggregation, seeds the new group's map.
                                if (!group.events.isEmpty()) {
                                    group.to = group.events.getLast().timestamp;
                                    groups.add(group);
                                }
                                group = new EventGroup();
                                group.from = event.timestamp;
                                group.events.add(event);
                                uploadCount++;
                                if (useAggregation) {
                                    group.aggregated.put(event, event);
                                }
                            }
                            // Sessions are recorded for every selected event, joined ones
                            // included, so a group's session list can cover events that were
                            // merged away.
                            group.sessions.put(event.sessionId, event.sessionId);
                            previousEvent = event;
                        }
                        // Closes the last group left open after the loop.
                        if (!group.events.isEmpty()) {
                            group.to = group.events.getLast().timestamp;
                            groups.add(group);
                        }
                        DebugLog.verbose("EventFilter", "Process completed(selected: %d, rejected: %d)", selectedEvents.size(), rejectedEvents.size());
                        DebugLog.verbose("EventFilter", "Filter output event groups count: %d", groups.size());
                        for (EventGroup outputGroup : groups) {
                            DebugLog.verbose("EventFilter", "Filter output event group size: %d", outputGroup.events.size());
                        }
                        uploadEventsGroups = groups;
                    }
                    if (uploadEventsGroups.isEmpty()) {
                        throw new IllegalArgumentException("Groups can't be empty");
                    }
                    try {
                        byte[] jsonData;
                        // Oversized bodies shrink the next query by at least half: 1200000 bytes
                        // with 500 requested gives a divisor of max(2, 2) and 250, while 1600000
                        // bytes gives max(3, 2) and 166. Reaching 0 aborts, and the new query
                        // passes null instead of the cached events.
                        if ((jsonData = buildRequestBody(uploadEventsGroups)).length >= 500000) {
                            // request fewer events until the json fits
                            eventsToRequest /= Math.max(jsonData.length / 500000, 2);
                            if (eventsToRequest == 0) {
                                throw new ClientException("Failed to adjust json size", ClientException.Type.DEFAULT);
                            } else if ((events = eventsStorage.queryTemporaryEventsSync(eventsToRequest, null)).isEmpty()) {
                                DebugLog.log("EventsApiRequest", "There are no available events for upload");
                                throw new EmptyEventsException();
                            } else {
                                DebugLog.log("EventsApiRequest", "Json data size: %d (max: %d, max count: %d)", jsonData.length, 500000, eventsToRequest);
                                ++iteration;
                                continue;
                            }
                        }
                        // Only a body under 500000 bytes is cached, together with the events
                        // selected for it.
                        pendingEvents = selectedEvents;
                        preparedJson = jsonData;
                        return jsonData;
                    } catch (JSONException e) {
                        throw new ClientException(e);
                    } catch (UnsupportedEncodingException e) {
                        throw new ClientException(e.toString(), ClientException.Type.DEFAULT);
                    }
                }
                throw new ClientException("Failed to adjust json size (after all iterations)", ClientException.Type.DEFAULT);
            }
        }
    }

    @Override
    public final ResponseBase parseJsonAnswer(String result) throws JsonParseException {
        // The answer is parsed as EventsApiResponse; on failure sentEvents keeps its former value.
        EventsApiResponse response = JsonParser.fromJson(result, EventsApiResponse.class);
        if (response.isSuccessful()) {
            sentEvents = pendingEvents;
        }
        return response;
    }

    @NonNull
    @Override
    public final ResponseBase execute() throws NoSuchAlgorithmException, IllegalArgumentException, ClientException, ServerException, IOException {
        EventsApiResponse response;
        try {
            // An EmptyEventsException escaping the base execute becomes an OK EventsApiResponse
            // tied to this request, so an empty event queue does not count as a failed upload.
            response = (EventsApiResponse) super.execute();
        } catch (EmptyEventsException e) {
            response = new EventsApiResponse();
            response.markStatusOk();
            response.request = this;
        }
        return response;
    }

    /**
     * Serializes groups in order: common parameters, then for each group its sessions and their
     * count, the from/to interval and one object per entry; optional event fields are written only
     * when present.
     */
    public final byte[] buildRequestBody(List<EventGroup> uploadEventsGroups) throws JSONException, UnsupportedEncodingException {
        JSONObject json = new JSONObject();
        KeyValueStore cachedInfo = contextHolder.getStorage();
        // Common parameters include the debug store's values only when debug mode is on
        // and the store is present.
        if (contextHolder.started && cachedInfo != null) {
            InstanceRequest.putCommonParams(json, environment, settings, appInfo, cachedInfo);
        } else {
            InstanceRequest.putCommonParams(json, environment, settings, appInfo);
        }

        JSONArray groupJsonArray = new JSONArray();
        json.put("groups", groupJsonArray);
        for (EventGroup group : uploadEventsGroups) {
            JSONObject groupJson = new JSONObject();
            groupJsonArray.put(groupJson);

            JSONArray sessionsJson = new JSONArray();
            for (String session : group.sessions.values()) {
                sessionsJson.put(session);
            }
            groupJson.put("sessions", sessionsJson);
            groupJson.put("session_count", group.sessions.size());

            JSONObject intervalJson = new JSONObject();
            groupJson.put("interval", intervalJson);
            intervalJson.put("from", group.from);
            intervalJson.put("to", group.to);

            JSONArray eventsJsonArray = new JSONArray();
            groupJson.put("events", eventsJsonArray);

            for (Event event : group.events) {
                JSONObject eventJson = new JSONObject();
                eventsJsonArray.put(eventJson);

                eventJson.put("name", event.key);

                if (event.value != null) {
                    eventJson.put("value", event.value);
                }

                if (event.properties != null && !event.properties.isEmpty()) {
                    JSONArray propertiesJsonArray = new JSONArray();
                    for(Event.Property property: event.properties) {
                        JSONObject propertyJson = new JSONObject();
                        if(property.getName() != null) {
                            propertyJson.put("name", property.getName());
                        }
                        if(property.getValue() != null) {
                            propertyJson.put("value", property.getValue());
                        }
                        propertiesJsonArray.put(propertyJson);
                    }
                    eventJson.put("properties", propertiesJsonArray);
                }

                // Bit 0 of flags marks an internal event, so flags 3 gives internal and flags 2
                // gives user; Event.isSumOnly decides whether storage is property or event.
                if ((event.flags & 0x1) == 0x1) {
                    eventJson.put("type", "internal");
                } else {
                    eventJson.put("type", "user");
                }

                if (Event.isSumOnly(event.flags)) {
                    eventJson.put("storage", "property");
                } else {
                    eventJson.put("storage", "event");
                }

                // last_ts is left out for zero or negative timestamps, while count is always
                // written.
                if (event.timestamp > 0) {
                    eventJson.put("last_ts", event.timestamp);
                }

                eventJson.put("count", event.count);

                if (event.sumValue != null) {
                    eventJson.put("sum", event.sumValue);
                }

                if (event.maxValue != null) {
                    eventJson.put("max", event.maxValue);
                }

                if (event.minValue != null) {
                    eventJson.put("min", event.minValue);
                }

                if (!TextUtils.isEmpty(event.sessionId))
                    eventJson.put("last_session", event.sessionId);

                String metadata;
                // Metadata that parses as a JSON object is nested as an object, for example
                // {"a":1}; any other non-empty text, such as abc, is stored as a plain string.
                if (!TextUtils.isEmpty(metadata = event.metadata)) {
                    try {
                        eventJson.put("metadata", new JSONObject(metadata));
                    } catch (JSONException e) {
                        eventJson.put("metadata", metadata);
                    }
                }
            }
        }
        // The body is the UTF-8 bytes of the compact JSON text, and its length is what getPostData
        // checks against the 500000-byte limit.
        return json.toString().getBytes("UTF-8");
    }

    /**
     * Thrown when a storage query returns no events; execute catches it and answers with an OK
     * response instead.
     */
    public static class EmptyEventsException extends ClientException {

        public EmptyEventsException() {
            super("No data for events request provided", ClientException.Type.DEFAULT);
        }
    }
}
