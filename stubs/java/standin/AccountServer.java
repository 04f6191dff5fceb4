// Stand-in for the game's account server (a game's server, not rebuilt here): an HTTP server on
// 127.0.0.1 that rejects (403) a request whose sign is not the one the SDK's signParams makes from
// the app key, answers {"code":1000,"data":{...}} to the calls the SDK makes, and serves the
// download files under /files/ with an ETag and byte ranges.
package standin;

import com.fendedex.model.HashUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AccountServer {
    private final HttpServer server;
    private final String appKey;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> unids = new ConcurrentHashMap<String, String>();
    private final Map<String, String> boundTo = new ConcurrentHashMap<String, String>();
    private final Map<String, String> friends = new ConcurrentHashMap<String, String>();
    private volatile JsonObject appInfo = new JsonObject();
    /** False answers every /files/ request whole with 200, as a server without byte ranges does. */
    public volatile boolean ranges = true;
    /** Each request as "endpoint key=value&..." (sign left out), or "GET /files/name Range". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public AccountServer(String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the SDK's calls go to, with its trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/AccountServer/";
    }

    /** Serves data under name and gives its URL. */
    public String serveFile(String name, byte[] data) {
        files.put(name, data);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    /** What appinfo.json answers: the download's URL and size and the licensing key. */
    public void setAppInfo(String downloadUrl, long downloadSize, String googleKey) {
        JsonObject info = new JsonObject();
        info.addProperty("downloadUrl", downloadUrl);
        info.addProperty("downloadSize", downloadSize);
        info.addProperty("googleKey", googleKey);
        appInfo = info;
    }

    /** The player a third-party id is bound to, or null. */
    public String boundPlayer(int thirdType, String thirdId) {
        return boundTo.get(thirdType + ":" + thirdId);
    }

    /** The friend list uploaded by me, or null. */
    public String friendsOf(String me) {
        return friends.get(me);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = new TreeMap<String, String>();
            StringBuilder record = new StringBuilder(endpoint);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
                int eq = pair.indexOf('=');
                String key = pair.substring(0, eq);
                String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(key, value);
                if (!"sign".equals(key)) {
                    record.append(record.length() == endpoint.length() ? " " : "&").append(key).append('=').append(value);
                }
            }
            requests.add(record.toString());
            // install.json is the one call the SDK sends unsigned
            if (!"install.json".equals(endpoint) && !signOk(params)) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            answer(exchange, reply(endpoint, params));
        } finally {
            exchange.close();
        }
    }

    private boolean signOk(Map<String, String> params) {
        String sign = params.get("sign");
        String ts = params.get("ts");
        if (sign == null || ts == null) {
            return false;
        }
        StringBuilder signed = new StringBuilder(appKey);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!Arrays.asList("appid", "ts", "sign").contains(entry.getKey())) {
                signed.append(entry.getValue());
            }
        }
        signed.append(ts);
        return sign.equals(HashUtil.hash(signed.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private JsonObject reply(String endpoint, Map<String, String> params) {
        JsonObject data = new JsonObject();
        switch (endpoint) {
            case "appinfo.json":
                data = appInfo;
                break;
            case "anonymity.json":
                String deviceId = params.get("deviceid");
                if (deviceId == null) {
                    return error(1002, "CODE_PARAM_ERROR");
                }
                data.addProperty("unid", unids.computeIfAbsent(deviceId, id -> "u" + (unids.size() + 1)));
                break;
            case "uploadfriends.json":
                friends.put(params.get("me"), params.get("friend_data"));
                break;
            case "bindthirdparty.json":
                String unid = params.get("unid");
                if (unid == null || !unids.containsValue(unid)) {
                    return error(1003, "CODE_USER_NOT_FOUND");
                }
                String key = params.get("third_type") + ":" + params.get("third_id");
                String owner = boundTo.get(key);
                boolean free = owner == null || owner.equals(unid) || "true".equals(params.get("force"));
                if (free) {
                    boundTo.put(key, unid);
                }
                data.addProperty("status", free);
                break;
            default:
                // any other call: its parameters, as the server received them
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    data.addProperty(entry.getKey(), entry.getValue());
                }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 1000);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject error(int code, String codeValue) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("codeValue", codeValue);
        return reply;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add("GET /files/" + name + (range == null ? "" : " " + range));
        byte[] data = files.get(name);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("ETag", "\"" + HashUtil.hash(data) + "\"");
        // Only the range's first byte is read, and the rest of the file is always sent, whereas an
        // HTTP server honouring byte ranges sends just the span asked for.
        int from = range == null || !ranges ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    private static void answer(HttpExchange exchange, JsonObject reply) throws IOException {
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
