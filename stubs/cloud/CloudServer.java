// Stand-in for the app's cloud REST server, which cannot be had. In-memory: it
// answers from what was posted to it (device registrations, topic subscriptions, device+code
// combos, models) and records each push message it would send, so a test can deliver them. The
// code catalogue (crawl info, categories, commands, settings) is read from a JSON data file on
// every request, by default stubs/cloud/catalogue.json. Nobody is a paid subscriber unless a
// caller of setSubscribed says so. Listens on 127.0.0.1 only.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudServer {

    /** A push message the server would have sent to a topic; all data values are strings. */
    public static class Push {
        public final String topic;
        public final Map<String, String> data;

        Push(String topic, Map<String, String> data) {
            this.topic = topic;
            this.data = data;
        }
    }

    private final HttpServer server;
    private final File catalogue;
    private final Map<String, Set<String>> topicTokens = new HashMap<>();
    private final Map<String, String> tokenDevices = new HashMap<>();
    private final Map<String, JsonObject> androidDevices = new HashMap<>();
    private final Set<String> paidDevices = new HashSet<>();
    private final Map<String, JsonObject> combos = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> models = new HashMap<>();
    private final List<Push> pushes = new ArrayList<>();

    public CloudServer(int port, File catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File file = new File(args.length > 1 ? args[1] : "stubs/cloud/catalogue.json");
        CloudServer cloudServer = new CloudServer(port, file);
        cloudServer.start();
        System.out.println("Cloud stand-in on " + cloudServer.baseUrl() + " with catalogue " + file);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<Push> getPushes() {
        return new ArrayList<>(pushes);
    }

    public synchronized void setSubscribed(String deviceId, boolean paid) {
        if (paid) paidDevices.add(deviceId);
        else paidDevices.remove(deviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            JsonObject params;
            if ("POST".equals(exchange.getRequestMethod())) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                params = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } else {
                params = queryParams(exchange.getRequestURI().getRawQuery());
            }
            String deviceId = exchange.getRequestHeaders().getFirst("device_id");
            if (params.has("deviceId")) deviceId = params.get("deviceId").getAsString();
            answer = route(exchange.getRequestMethod(), path, params, deviceId);
            if (answer == null) {
                status = 404;
                answer = error("not found: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (Exception e) {
            status = 400;
            answer = error(String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonElement route(String method, String path, JsonObject params, String deviceId) throws IOException {
        String token = string(params, "device_token");
        String topic = string(params, "topic");
        if ("GET".equals(method)) {
            if (path.startsWith("remote_command/")) return combos.get(path.substring("remote_command/".length()));
            if (path.equals("crawlinginfo/one")) return readCatalogue().get("crawlinginfo");
            if (path.equals("remotecommands") || path.equals("remotecategories") || path.equals("settings")) {
                JsonElement list = readCatalogue().get(path);
                return (list == null) ? new JsonArray() : list;
            }
            if (path.endsWith("/device")) return toArray(storeOf(path.substring(0, path.indexOf('/')), deviceId).values());
            return null;
        }
        switch (path) {
            case "instance_id/is_subscribed": {
                JsonObject reply = new JsonObject();
                reply.addProperty("subscribed", topicTokens.getOrDefault(topic, new HashSet<>()).contains(token));
                return reply;
            }
            case "instance_id/subscribe":
                tokenDevices.put(token, deviceId);
                topicTokens.computeIfAbsent(topic, k -> new LinkedHashSet<>()).add(token);
                return topicsOf(token);
            case "instance_id/unsubscribe":
                if (topicTokens.containsKey(topic)) topicTokens.get(topic).remove(token);
                return topicsOf(token);
            case "instance_id/subscribed_topics":
                return topicsOf(token);
            case "subscribed_devices": {
                JsonArray devices = new JsonArray();
                for (String subscriber : topicTokens.getOrDefault(topic, new HashSet<>())) {
                    devices.add(androidDevice(tokenDevices.get(subscriber)));
                }
                return devices;
            }
            case "androiddevices": {
                JsonObject device = androidDevice(deviceId);
                for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
                    if (!entry.getKey().equals("_id") && !entry.getKey().equals("subscribed")) {
                        device.add(entry.getKey(), entry.getValue());
                    }
                }
                androidDevices.put(deviceId, device);
                return androidDevice(deviceId);
            }
            case "push_device_code_combo":
                return pushDeviceCodeCombo(params);
            case "remote_command": {
                Map<String, String> data = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
                    data.put(entry.getKey(), text(entry.getValue()));
                }
                pushes.add(new Push(topic, data));
                JsonObject reply = new JsonObject();
                reply.addProperty("success", topic != null);
                return reply;
            }
            case "deviceinfos": {
                JsonObject reply = params.deepCopy();
                for (String key : params.keySet()) {
                    // The *Timestamp fields arrive as Dates; the model reads them as seconds.
                    if (key.endsWith("Timestamp") && !params.get(key).getAsJsonPrimitive().isNumber()) reply.remove(key);
                }
                storeOf(path, deviceId).put(string(params, "mac"), reply);
                return reply;
            }
            case "macros":
            case "codeinfos":
            case "alexadevices": {
                if (!params.has("array")) return store(path, deviceId, params);
                for (JsonElement model : params.getAsJsonArray("array")) {
                    store(path, deviceId, model.getAsJsonObject());
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("success", true);
                reply.addProperty("count", params.getAsJsonArray("array").size());
                return reply;
            }
            default:
                return null;
        }
    }

    /**
     * Keeps the combo under a new uuid and asks the bridges subscribed to the device's MAC (without
     * ':') to fetch and send it.
     */
    private JsonObject pushDeviceCodeCombo(JsonObject params) {
        JsonObject reply = new JsonObject();
        String mac = params.has("deviceInfo") ? string(params.getAsJsonObject("deviceInfo"), "mac") : null;
        if (mac == null || !params.has("codeInfo")) {
            reply.addProperty("success", false);
            reply.addProperty("message", "deviceInfo with mac and codeInfo are required");
            return reply;
        }
        String topic = mac.replace(":", "");
        Set<String> subscribers = topicTokens.getOrDefault(topic, new HashSet<>());
        if (subscribers.isEmpty()) {
            reply.addProperty("success", false);
            reply.addProperty("message", "No bridge is subscribed to " + mac);
            return reply;
        }
        String uuid = UUID.randomUUID().toString();
        combos.put(uuid, params);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("command", "RETRIEVE_CODE_AND_SEND");
        data.put("parameter", uuid);
        if (params.has("fromDevice")) data.put("fromDevice", string(params, "fromDevice"));
        pushes.add(new Push(topic, data));
        reply.addProperty("success", true);
        reply.addProperty("message", "Sent to " + subscribers.size() + " bridge(s) of " + mac);
        return reply;
    }

    private JsonObject androidDevice(String deviceId) {
        JsonObject device = androidDevices.get(deviceId);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("_id", UUID.randomUUID().toString());
            device.addProperty("deviceId", deviceId);
        }
        device.addProperty("subscribed", paidDevices.contains(deviceId));
        return device;
    }

    private JsonObject store(String collection, String deviceId, JsonObject model) {
        String key = string(model, "uuid");
        if (key == null) key = string(model, "id");
        if (key == null) key = UUID.randomUUID().toString();
        storeOf(collection, deviceId).put(key, model);
        return model;
    }

    private Map<String, JsonObject> storeOf(String collection, String deviceId) {
        return models.computeIfAbsent(collection + "/" + deviceId, k -> new LinkedHashMap<>());
    }

    private JsonArray topicsOf(String token) {
        JsonArray topics = new JsonArray();
        for (Map.Entry<String, Set<String>> entry : topicTokens.entrySet()) {
            if (entry.getValue().contains(token)) topics.add(entry.getKey());
        }
        return topics;
    }

    private JsonObject readCatalogue() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonArray toArray(Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) array.add(item);
        return array;
    }

    private static JsonObject queryParams(String query) {
        JsonObject params = new JsonObject();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.addProperty(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return (value == null || value.isJsonNull()) ? null : text(value);
    }

    /** Values as a push carries them: strings as they are, whole numbers without ".0", objects as JSON. */
    private static String text(JsonElement value) {
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isNumber() && primitive.getAsDouble() == Math.rint(primitive.getAsDouble())) {
                return String.valueOf(primitive.getAsLong());
            }
            return primitive.getAsString();
        }
        return value.toString();
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.add("error", message == null ? JsonNull.INSTANCE : new JsonPrimitive(message));
        return reply;
    }
}
