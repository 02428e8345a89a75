/*
 * Stand-in for the app's API server: HTTP and JSON on this machine, with the users it is started
 * with, random session tokens, and the devices, sync items and positions it is sent, in memory.
 */
package tz.co.vitaraafya.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Keyed by live token, user identifier, client id and assignment id. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Map<String, List<JSONObject>> devices = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> syncItems = new ConcurrentHashMap<>();
    public final Map<Integer, List<JSONObject>> positions = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Listens on the loopback address at port; each user is "identifier:password:name". */
    public ApiServer(int port, String... userSpecs) throws IOException, JSONException {
        for (String spec : userSpecs) {
            String[] f = spec.split(":", 3);
            passwords.put(f[0], f[1]);
            users.put(f[0], new JSONObject().put("id", users.size() + 1).put("identifier", f[0]).put("name", f[2]));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", ex -> {
            try {
                handle(ex);
            } catch (JSONException e) {
                send(ex, 400, "{\"success\":false,\"error\":\"Bad request\"}");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException, JSONException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String who = sessions.get(token);
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        JSONObject reply = new JSONObject().put("success", true);
        if (route.equals("POST /api/v1/auth")) {
            String identifier = body.optString("identifier");
            if (!body.optString("password").equals(passwords.get(identifier))) {
                send(ex, 401, "{\"success\":false,\"error\":\"Invalid identifier or password\"}");
                return;
            }
            String fresh = UUID.randomUUID().toString();
            sessions.put(fresh, identifier);
            reply.put("token", fresh).put("user", users.get(identifier));
        } else if (who == null) {
            send(ex, 401, "{\"success\":false,\"error\":\"Invalid or expired token\"}");
            return;
        } else if (route.equals("POST /api/v1/auth/logout")) {
            sessions.remove(token);
        } else if (route.equals("GET /api/v1/session")) {
            reply.put("user", users.get(who));
        } else if (route.equals("POST /api/v1/notifications/device")) {
            devices.computeIfAbsent(who, k -> new ArrayList<>()).add(body);
        } else if (route.equals("POST /api/v1/sync")) {
            JSONArray items = body.getJSONArray("items");
            JSONArray accepted = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String clientId = item.optString("client_id");
                if (!clientId.isEmpty() && item.has("entity_type") && item.has("entity_action")) {
                    syncItems.put(clientId, item);
                    accepted.put(clientId);
                }
            }
            reply.put("accepted", accepted);
        } else if (route.equals("POST /api/v1/dispatch/location")) {
            positions.computeIfAbsent(body.getInt("assignment_id"), k -> new ArrayList<>()).add(body);
        } else {
            send(ex, 404, "{\"success\":false,\"error\":\"Not found\"}");
            return;
        }
        send(ex, 200, reply.toString());
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
