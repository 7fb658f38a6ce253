/*
 * Stand-in for the app's API server (api.php): JDK only, HTTPS on 127.0.0.1, all state in memory.
 * It serves the actions that the app calls, as shared/brief.md lists them. Run:
 * java -cp target/test-classes com.selsazo.stubs.ApiServer PORT KEYSTORE.p12
 */
package com.selsazo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {
    static final class User { int id; String name, email, password, role; }
    static final class Request { int id, owner; long target; String title, story, status; }
    static final class Note { int id, user, request; String kind, readAt; }
    static final class Session { int user; String csrf = token(); }
    static final class Device { int user; String installation; }
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private final List<User> users = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Integer> retries = new HashMap<>();

    private ApiServer() {
        user("Maria Santos", "member@example.test", "member-pass", "member");
        user("Admin Reyes", "admin@example.test", "admin-pass", "admin");
        user("Jose Cruz", "other@example.test", "other-pass", "member");
        request(1, "School supplies for Ana", "Notebooks and a bag for the school year.", 2500, "approved");
        request(1, "Roof repair after the storm", "The roof over the kitchen leaks.", 12000, "pending");
        request(1, "Fare to the city clinic", "Monthly check-up fares.", 800, "declined");
        request(3, "Medicine for Lolo Ben", "Maintenance medicine for three months.", 4500, "approved");
        note(1, "request_submitted", 2, "2026-08-01T09:00:00Z");
        note(1, "request_approved", 1, null);
    }

    public static HttpsServer start(int port, String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) { keys.load(input, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ApiServer api = new ApiServer();
        server.createContext("/api.php", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stub API server on https://localhost:" + server.getAddress().getPort() + "/api.php");
    }

    private synchronized void handle(HttpExchange exchange) {
        String reply; int status = 200; String cookie = null;
        try {
            Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
            boolean post = exchange.getRequestMethod().equals("POST");
            if (post) fields.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String sid = null;
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String part : header.split(";\\s*")) if (part.startsWith("session=")) sid = part.substring(8);
            Session session = sessions.get(sid);
            if (session == null) {
                sid = token();
                session = new Session();
                sessions.put(sid, session);
                cookie = "session=" + sid + "; Path=/; HttpOnly; Secure";
            }
            if (post && !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")))
                throw new Failure(419, "Your session expired. Try again.");
            reply = act(fields.getOrDefault("action", ""), fields, session, sid, exchange.getRequestHeaders().getFirst("X-Device-Token"));
        } catch (Failure failure) {
            status = failure.status;
            reply = "\"success\":false,\"message\":" + quote(failure.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = "\"success\":false,\"message\":\"Server error.\"";
        }
        try (OutputStream output = exchange.getResponseBody()) {
            byte[] body = ("{" + reply + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", cookie);
            exchange.sendResponseHeaders(status, body.length);
            output.write(body);
        } catch (Exception ignored) {}
    }

    private String act(String action, Map<String, String> fields, Session session, String sid, String deviceToken) throws Failure {
        String ok = "\"success\":true";
        if (action.equals("bootstrap")) return ok + ",\"csrf_token\":" + quote(session.csrf);
        if (action.equals("login")) {
            for (User user : users)
                if (user.email.equalsIgnoreCase(fields.getOrDefault("email", "").trim())
                    && user.password.equals(fields.get("password"))) {
                    session.user = user.id;
                    return ok + ",\"message\":\"Signed in.\"";
                }
            throw new Failure(422, "Wrong email or password.");
        }
        if (action.equals("device_notifications")) {
            Device device = devices.get(deviceToken);
            if (device == null) throw new Failure(401, "Unknown device.");
            return ok + ",\"notifications\":" + notes(device.user, number(fields.getOrDefault("after", "0")));
        }
        User user = users.stream().filter(candidate -> candidate.id == session.user).findFirst()
            .orElseThrow(() -> new Failure(401, "Please sign in."));
        switch (action) {
            case "logout":
                revoke(user.id, fields.get("installation_id"));
                sessions.remove(sid);
                return ok + ",\"message\":\"Signed out.\"";
            case "home":
                return ok + ",\"user\":{\"id\":" + user.id + ",\"name\":" + quote(user.name) + ",\"email\":"
                    + quote(user.email) + ",\"role\":" + quote(user.role) + "},\"requests\":" + list(0, "approved");
            case "activity": return ok + ",\"requests\":" + list(user.id, null);
            case "admin":
                if (!user.role.equals("admin")) throw new Failure(403, "Only admins can review requests.");
                return ok + ",\"requests\":" + list(0, "pending");
            case "details":
                for (Request request : requests)
                    if (String.valueOf(request.id).equals(fields.get("id"))) {
                        if (!request.status.equals("approved") && request.owner != user.id && !user.role.equals("admin"))
                            throw new Failure(403, "This request is not visible to you.");
                        return ok + ",\"request\":" + json(request);
                    }
                throw new Failure(404, "Request not found.");
            case "notifications": {
                String list = notes(user.id, 0);
                for (Note note : notes) if (note.user == user.id && note.readAt == null) note.readAt = Instant.now().toString();
                return ok + ",\"notifications\":" + list;
            }
            case "profile": {
                String name = fields.getOrDefault("name", "").trim();
                if (name.isEmpty()) throw new Failure(422, "Enter your name.");
                user.name = name;
                return ok + ",\"message\":\"Profile saved.\"";
            }
            case "submit_request": {
                String title = fields.getOrDefault("title", "").trim(), story = fields.getOrDefault("story", "").trim();
                if (title.isEmpty() || story.isEmpty()) throw new Failure(422, "Enter a title and your story.");
                String target = fields.getOrDefault("target_pesos", "").trim();
                if (!target.matches("[1-9][0-9]{0,8}")) throw new Failure(422, "Enter the target as whole pesos above zero.");
                String retry = user.id + " " + fields.getOrDefault("retry_key", "");
                Integer id = fields.getOrDefault("retry_key", "").isEmpty() ? null : retries.get(retry);
                if (id == null) {
                    id = request(user.id, title, story, Long.parseLong(target), "pending").id;
                    note(user.id, "request_submitted", id, null);
                    retries.put(retry, id);
                }
                return ok + ",\"message\":\"Request submitted for review.\",\"request\":" + json(requests.get(id - 1));
            }
            case "register_device": {
                String installation = fields.getOrDefault("installation_id", "");
                if (installation.isEmpty()) throw new Failure(422, "Missing installation.");
                devices.values().removeIf(device -> device.installation.equals(installation));
                Device device = new Device();
                device.user = user.id; device.installation = installation;
                String token = token();
                devices.put(token, device);
                int cursor = notes.stream().filter(note -> note.user == user.id).mapToInt(note -> note.id).max().orElse(0);
                return ok + ",\"message\":\"Updates are on.\",\"device_token\":" + quote(token) + ",\"cursor\":" + cursor;
            }
            case "revoke_device":
                revoke(user.id, fields.get("installation_id"));
                return ok + ",\"message\":\"Updates are off.\"";
            default: throw new Failure(404, "Unknown action.");
        }
    }

    private void user(String name, String email, String password, String role) {
        User user = new User();
        user.id = users.size() + 1; user.name = name; user.email = email; user.password = password; user.role = role;
        users.add(user);
    }

    private Request request(int owner, String title, String story, long target, String status) {
        Request request = new Request();
        request.id = requests.size() + 1; request.owner = owner; request.title = title; request.story = story;
        request.target = target; request.status = status;
        requests.add(request);
        return request;
    }

    private void note(int user, String kind, int request, String readAt) {
        Note note = new Note();
        note.id = notes.size() + 1; note.user = user; note.kind = kind; note.request = request; note.readAt = readAt;
        notes.add(note);
    }

    /** The requests of one owner (0 for anyone) in one status (null for any), newest first. */
    private String list(int owner, String status) {
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (int index = requests.size() - 1; index >= 0; index--) {
            Request request = requests.get(index);
            if ((owner == 0 || request.owner == owner) && (status == null || request.status.equals(status))) list.add(json(request));
        }
        return list.toString();
    }

    /** One user's notes with ids above after, newest first. */
    private String notes(int user, long after) {
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (int index = notes.size() - 1; index >= 0; index--)
            if (notes.get(index).user == user && notes.get(index).id > after) list.add(json(notes.get(index)));
        return list.toString();
    }

    private void revoke(int user, String installation) {
        devices.values().removeIf(device -> device.user == user && device.installation.equals(installation));
    }

    private static String json(Request request) {
        return "{\"id\":" + request.id + ",\"owner_id\":" + request.owner + ",\"title\":" + quote(request.title)
            + ",\"story\":" + quote(request.story) + ",\"target_pesos\":" + request.target + ",\"status\":" + quote(request.status) + "}";
    }

    private static String json(Note note) {
        return "{\"id\":" + note.id + ",\"kind\":" + quote(note.kind) + ",\"request_id\":" + note.request
            + ",\"read_at\":" + (note.readAt == null ? "null" : quote(note.readAt)) + "}";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null)
            for (String pair : encoded.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) fields.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        return fields;
    }

    private static long number(String value) throws Failure {
        try { return Long.parseLong(value); } catch (NumberFormatException e) { throw new Failure(422, "Invalid number."); }
    }

    private static String token() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }

    static String quote(String value) {
        StringBuilder text = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            if (character == '"' || character == '\\') text.append('\\').append(character);
            else if (character < 0x20) text.append(String.format("\\u%04x", (int) character));
            else text.append(character);
        }
        return text.append('"').toString();
    }
}
