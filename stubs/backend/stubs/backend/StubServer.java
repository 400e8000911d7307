package stubs.backend;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the SDK's back-end server, which cannot be reached here: a JDK HttpServer on
 * 127.0.0.1 and a free port that answers every request the SDK sends, computed from the request
 * (gzip bodies are unpacked). It keeps the apps the test adds, the instances, events, push
 * statuses and user properties it receives, the in-app and banner messages and the content the
 * test registers, and the hits of callback URLs. Logical outcomes are HTTP 200 with a JSON
 * status; an unknown path is 404 and a body that is not JSON 400. It does not check request
 * signatures. Point the SDK at it with
 * NotificationFactory.setNotifyApiConfig(NotifyApiConfig.customConfig(server.getBaseUrl())).
 */
public final class StubServer {
    private static final Pattern INSTANCE_PATH = Pattern.compile("/api/instance/([^/]+)(?:/(events|pushstatus|inapp|banner))?");
    private static final String[] INSTANCE_KEYS = {"platform", "device_type", "notify_sdk_version", "locale", "capabilities"};

    private final HttpServer server;
    /** application_id to {secret, application name}. */
    private final Map<String, String[]> apps = new HashMap<>();
    private final JsonObject config = new JsonObject();
    private final Map<String, JsonObject> instances = new HashMap<>();
    private final Map<String, List<JsonObject>> events = new HashMap<>();
    /** Events of uploads answered with eventsStatus, by instance. */
    private final Map<String, List<JsonObject>> refusedEvents = new HashMap<>();
    /** Status of the answer to events uploads; null answers OK. */
    @Nullable
    private String eventsStatus;
    private final List<JsonObject> pushStatuses = new ArrayList<>();
    private final Map<String, Map<String, String>> properties = new HashMap<>();
    /** "inapp" or "banner" to message id to {target, message}; a null target offers to all. */
    private final Map<String, Map<String, Object[]>> offers = new HashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, Integer> callbackHits = new HashMap<>();
    private final List<JsonObject> instanceRequests = new ArrayList<>();
    /** "inapp" or "banner" to the query parameters of the last fetch. */
    private final Map<String, Map<String, String>> fetchQueries = new HashMap<>();

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        offers.put("inapp", new LinkedHashMap<>());
        offers.put("banner", new LinkedHashMap<>());
        for (String flag : new String[] {"upload_events", "save_permanent_events", "use_inapp", "use_banner"}) {
            config.addProperty(flag, 1);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * http://127.0.0.1:port/ — the API host; content and callback URLs start with it too.
     */
    @NonNull
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Adds an app the instance and properties requests may name; name may be null.
     */
    public synchronized void addApp(@NonNull String applicationId, @NonNull String secret, @Nullable String name) {
        apps.put(applicationId, new String[] {secret, name});
    }

    /**
     * Sets a key of the config every successful instance answer carries (update_timeout,
     * max_events_per_upload, inapp_fetch_timeout, …); upload_events, save_permanent_events,
     * use_inapp and use_banner start as 1.
     */
    public synchronized void putConfig(@NonNull String key, @NonNull Number value) {
        config.addProperty(key, value);
    }

    /**
     * Offers an in-app message (JSON with metadata.message_id and an inapp body) to the instance
     * or user id given as target, or to everyone for null.
     */
    public synchronized void addInApp(@Nullable String target, @NonNull String messageJson) {
        addOffer("inapp", target, messageJson);
    }

    /**
     * Offers a banner message (JSON with metadata.message_id and a banner body), as addInApp.
     */
    public synchronized void addBanner(@Nullable String target, @NonNull String messageJson) {
        addOffer("banner", target, messageJson);
    }

    /**
     * Stops offering the in-app or banner message; a device that holds it is told it is deleted.
     */
    public synchronized void removeMessage(@NonNull String messageId) {
        offers.get("inapp").remove(messageId);
        offers.get("banner").remove(messageId);
    }

    /**
     * Serves bytes at getBaseUrl() + path (path without leading slash).
     */
    public synchronized void putContent(@NonNull String path, @NonNull byte[] bytes) {
        contents.put("/" + path, bytes);
    }

    /**
     * The keys of every instance request the instance sent, later values over earlier ones; null
     * for an unknown instance.
     */
    @Nullable
    public synchronized JsonObject getInstance(@NonNull String instanceId) {
        final JsonObject instance = instances.get(instanceId);
        return instance == null ? null : instance.deepCopy();
    }

    @NonNull
    public synchronized Set<String> getInstanceIds() {
        return new HashSet<>(instances.keySet());
    }

    /**
     * Every event the instance uploaded, as sent.
     */
    @NonNull
    public synchronized List<JsonObject> getEvents(@NonNull String instanceId) {
        final List<JsonObject> list = events.get(instanceId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Answers later events uploads with the status given (detail REQUEST_ERROR) and keeps their
     * events apart (getRefusedEvents) instead of storing them; null answers OK again.
     */
    public synchronized void setEventsStatus(@Nullable String status) {
        eventsStatus = status;
    }

    /**
     * Every event of the uploads answered with the status of setEventsStatus, as sent.
     */
    @NonNull
    public synchronized List<JsonObject> getRefusedEvents(@NonNull String instanceId) {
        final List<JsonObject> list = refusedEvents.get(instanceId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * The uploaded counts of the instance, summed per event name.
     */
    @NonNull
    public synchronized Map<String, Long> getEventCounts(@NonNull String instanceId) {
        final Map<String, Long> counts = new HashMap<>();
        for (JsonObject event : getEvents(instanceId)) {
            final long count = event.has("count") ? event.get("count").getAsLong() : 1;
            counts.merge(event.get("name").getAsString(), count, Long::sum);
        }
        return counts;
    }

    /**
     * The push statuses received: instance, id (push_id or message_id of the metadata), status, ts.
     */
    @NonNull
    public synchronized List<JsonObject> getPushStatuses() {
        return new ArrayList<>(pushStatuses);
    }

    /**
     * The user properties set for the instance, by name.
     */
    @NonNull
    public synchronized Map<String, String> getProperties(@NonNull String instanceId) {
        final Map<String, String> map = properties.get(instanceId);
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }

    /**
     * How often getBaseUrl() + path was called as a callback; callback paths start with
     * "callback/".
     */
    public synchronized int getCallbackHits(@NonNull String path) {
        final Integer hits = callbackHits.get("/" + path);
        return hits == null ? 0 : hits;
    }

    /**
     * The body of every instance request received, oldest first.
     */
    @NonNull
    public synchronized List<JsonObject> getInstanceRequests() {
        return new ArrayList<>(instanceRequests);
    }

    /**
     * The query parameters (user_id, application_id, signature) of the last "inapp" or "banner"
     * fetch; empty before the first.
     */
    @NonNull
    public synchronized Map<String, String> getLastFetchQuery(@NonNull String type) {
        final Map<String, String> query = fetchQueries.get(type);
        return query == null ? new HashMap<>() : new HashMap<>(query);
    }

    private void addOffer(@NonNull String type, @Nullable String target, @NonNull String messageJson) {
        final JsonObject message = JsonParser.parseString(messageJson).getAsJsonObject();
        message.addProperty("type", type);
        if (!message.has(type)) {
            message.add(type, new JsonObject());
        }
        final JsonObject body = message.getAsJsonObject(type);
        if (!body.has("timestamp")) {
            body.addProperty("timestamp", System.currentTimeMillis());
        }
        final String messageId = message.getAsJsonObject("metadata").get("message_id").getAsString();
        offers.get(type).put(messageId, new Object[] {target, message});
    }

    private synchronized void handle(@NonNull HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                if (path.startsWith("/callback/")) {
                    callbackHits.merge(path, 1, Integer::sum);
                    send(exchange, 200, new JsonObject());
                } else if (contents.containsKey(path)) {
                    reply(exchange, 200, "application/octet-stream", contents.get(path));
                } else {
                    reply(exchange, 404, "text/plain", new byte[0]);
                }
                return;
            }
            final JsonObject body;
            try {
                body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
            } catch (RuntimeException e) {
                reply(exchange, 400, "text/plain", new byte[0]);
                return;
            }
            final Matcher matcher = INSTANCE_PATH.matcher(path);
            final String instanceId = matcher.matches() ? matcher.group(1) : null;
            final String call = instanceId != null ? matcher.group(2) : null;
            if ("/api/properties".equals(path)) {
                send(exchange, 200, properties(body));
            } else if (instanceId != null && call == null && "PUT".equals(exchange.getRequestMethod())) {
                instanceRequests.add(body);
                send(exchange, 200, instance(instanceId, body));
            } else if ("events".equals(call)) {
                send(exchange, 200, events(instanceId, body));
            } else if ("pushstatus".equals(call)) {
                send(exchange, 200, pushStatus(instanceId, body));
            } else if (call != null) {
                fetchQueries.put(call, query(exchange));
                send(exchange, 200, messages(call, instanceId, query(exchange).get("user_id"), body));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    @NonNull
    private JsonObject instance(@NonNull String instanceId, @NonNull JsonObject body) {
        for (String key : INSTANCE_KEYS) {
            if (!body.has(key)) {
                return status("ERROR", "NOT_ENOUGH_DATA");
            }
        }
        final JsonObject appError = checkApp(body);
        if (appError != null) {
            return appError;
        }
        final JsonObject instance = instances.computeIfAbsent(instanceId, id -> new JsonObject());
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            instance.add(entry.getKey(), entry.getValue());
        }
        final JsonObject answer = ok();
        answer.add("config", config.deepCopy());
        return answer;
    }

    @NonNull
    private JsonObject events(@NonNull String instanceId, @NonNull JsonObject body) {
        final JsonObject appError = checkApp(body);
        if (appError != null) {
            return appError;
        }
        if (!instances.containsKey(instanceId)) {
            return status("ERROR", "UNDEFINED_INSTANCE_ID");
        }
        if (!body.has("groups")) {
            return status("ERROR", "NOT_ENOUGH_DATA");
        }
        final List<JsonObject> list = (eventsStatus == null ? events : refusedEvents)
                .computeIfAbsent(instanceId, id -> new ArrayList<>());
        for (JsonElement group : body.getAsJsonArray("groups")) {
            for (JsonElement event : group.getAsJsonObject().getAsJsonArray("events")) {
                list.add(event.getAsJsonObject());
            }
        }
        return eventsStatus == null ? ok() : status(eventsStatus, "REQUEST_ERROR");
    }

    @NonNull
    private JsonObject pushStatus(@NonNull String instanceId, @NonNull JsonObject body) {
        if (!body.has("metadata") || !body.has("status") || !body.has("ts")) {
            return status("ERROR", "NOT_ENOUGH_DATA");
        }
        final JsonElement metadata = body.get("metadata");
        String id = metadata.toString();
        if (metadata.isJsonObject()) {
            final JsonObject object = metadata.getAsJsonObject();
            id = object.has("push_id") ? object.get("push_id").getAsString()
                    : object.has("message_id") ? object.get("message_id").getAsString() : id;
        }
        final JsonObject record = new JsonObject();
        record.addProperty("instance", instanceId);
        record.addProperty("id", id);
        record.add("status", body.get("status"));
        record.add("ts", body.get("ts"));
        pushStatuses.add(record);
        final JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        return answer;
    }

    /**
     * In-app or banner fetch: the offered messages the device lacks or holds with another
     * timestamp, and a deleted mark for each held message no longer offered.
     */
    @NonNull
    private JsonObject messages(@NonNull String type, @NonNull String instanceId, @Nullable String userId, @NonNull JsonObject body) {
        if (!instances.containsKey(instanceId)) {
            return status("ERROR", "UNDEFINED_INSTANCE_ID");
        }
        final Map<String, JsonElement> held = new HashMap<>();
        final JsonArray current = body.getAsJsonArray("current_" + type + "s");
        if (current != null) {
            for (JsonElement item : current) {
                held.put(item.getAsJsonObject().get("id").getAsString(), item.getAsJsonObject().get("ts"));
            }
        }
        final JsonArray list = new JsonArray();
        final Map<String, Object[]> offered = offers.get(type);
        for (Map.Entry<String, Object[]> offer : offered.entrySet()) {
            final String target = (String) offer.getValue()[0];
            final JsonObject message = (JsonObject) offer.getValue()[1];
            final boolean targeted = target == null || target.equals(instanceId) || target.equals(userId);
            if (targeted && !message.getAsJsonObject(type).get("timestamp").equals(held.get(offer.getKey()))) {
                list.add(message.deepCopy());
            }
        }
        for (String id : held.keySet()) {
            if (!offered.containsKey(id)) {
                final JsonObject deleted = JsonParser.parseString("{\"deleted\":1,\"metadata\":{}}").getAsJsonObject();
                deleted.addProperty("type", type);
                deleted.getAsJsonObject("metadata").addProperty("message_id", id);
                list.add(deleted);
            }
        }
        final JsonObject answer = ok();
        answer.add(type + "_messages", list);
        return answer;
    }

    @NonNull
    private JsonObject properties(@NonNull JsonObject body) {
        final JsonObject appError = checkApp(body);
        if (appError != null) {
            return appError;
        }
        final JsonArray items = body.getAsJsonArray("properties");
        if (items == null || items.size() == 0) {
            return status("ERROR", "NOT_ENOUGH_DATA");
        }
        for (JsonElement element : items) {
            final JsonObject item = element.getAsJsonObject();
            properties.computeIfAbsent(item.get("instance_id").getAsString(), id -> new HashMap<>())
                    .put(item.get("name").getAsString(), item.get("value").getAsString());
        }
        final JsonObject answer = new JsonObject();
        answer.addProperty("status", "Accepted");
        return answer;
    }

    /**
     * Null when the body names a known app: application_id with its secret, or its application
     * name.
     */
    @Nullable
    private JsonObject checkApp(@NonNull JsonObject body) {
        if (body.has("application_id") && body.has("secret")) {
            final String[] app = apps.get(body.get("application_id").getAsString());
            if (app != null && app[0].equals(body.get("secret").getAsString())) {
                return null;
            }
        } else if (body.has("application")) {
            for (String[] app : apps.values()) {
                if (body.get("application").getAsString().equals(app[1])) {
                    return null;
                }
            }
        } else {
            return status("ERROR", "NOT_ENOUGH_DATA");
        }
        final JsonObject error = status("ERROR", "UNDEFINED_APPLICATION");
        error.addProperty("description", "unknown application or wrong secret");
        return error;
    }

    @NonNull
    private static JsonObject ok() {
        final JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.addProperty("server_time", System.currentTimeMillis());
        return answer;
    }

    @NonNull
    private static JsonObject status(@NonNull String status, @NonNull String detail) {
        final JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("detail_status", detail);
        return answer;
    }

    @NonNull
    private static Map<String, String> query(@NonNull HttpExchange exchange) throws UnsupportedEncodingException {
        final Map<String, String> params = new HashMap<>();
        final String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                final int split = pair.indexOf('=');
                if (split > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    @NonNull
    private static String readBody(@NonNull HttpExchange exchange) throws IOException {
        InputStream stream = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            stream = new GZIPInputStream(stream);
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    private static void send(@NonNull HttpExchange exchange, int code, @NonNull JsonObject answer) throws IOException {
        reply(exchange, code, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(@NonNull HttpExchange exchange, int code, @NonNull String contentType, @NonNull byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }
}
