/*
 * Wraps one JSON HTTP API script behind HttpURLConnection, holding a cookie jar and a CSRF token
 * as per-instance session state. configure validates and stores the address and wipes that state;
 * get and post both go through request, which names the action in the query string, replays stored
 * cookies, reads a bounded body, parses it as JSON and picks up any new csrf_token. post first
 * calls the bootstrap action when no token is held. A reply counts as success only when its status
 * is below 400 and its success field is true; otherwise an ApiException carries the status and
 * server message.
 */
package com.selsazo.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONObject;

final class ApiClient {
    /**
     * A null store gives the default in-memory cookie store, and cookies are accepted only from
     * the server that sent them.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * An empty endpoint means unconfigured, so request refuses to run; an empty csrf makes post
     * run bootstrap first.
     */
    private String endpoint = "", csrf = "";

    static String validateEndpoint(String value) throws Exception {
        // Only plain HTTPS addresses of the API script are accepted.
        URI uri = new URI(value.trim());
        if (uri.getHost() == null || uri.getRawUserInfo() != null
            || uri.getQuery() != null || uri.getFragment() != null
            || !"https".equals(uri.getScheme())
            || !uri.getPath().endsWith("/api.php"))
            throw new IOException("Enter the full HTTPS API address ending in /api.php.");
        return uri.toString();
    }

    void configure(String value) throws Exception {
        // Validation throws before assignment, so a bad address keeps the old endpoint; clearing
        // afterwards keeps the old server's cookies and token from reaching the new one.
        endpoint = validateEndpoint(value);
        clear();
    }

    void clear() {
        cookies.getCookieStore().removeAll();
        csrf = "";
    }

    JSONObject get(String action, Map<String, String> parameters) throws Exception {
        return request(action, parameters, false);
    }

    JSONObject post(String action, Map<String, String> fields) throws Exception {
        // The bootstrap reply's csrf_token is stored inside request; if bootstrap throws, the post
        // is never sent.
        if (csrf.isEmpty()) get("bootstrap", Collections.emptyMap());
        return request(action, fields, true);
    }

    private JSONObject request(String action, Map<String, String> fields, boolean post) throws Exception {
        if (endpoint.isEmpty()) throw new IOException("Configure the service address first.");
        String encoded = encode(fields);
        // GET fields follow the action in the query, e.g. get("home", {page=2}) gives
        // "...api.php?action=home&page=2"; POST fields go in the body instead.
        URI uri = URI.create(endpoint + "?action=" + URLEncoder.encode(action, "UTF-8")
            + (!post && !encoded.isEmpty() ? "&" + encoded : ""));
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        // Redirects are not followed; any 3xx status becomes an error below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        // The cookie handler returns header names mapped to cookie lists, joined here into one
        // header value.
        for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Collections.emptyMap()).entrySet())
            connection.setRequestProperty(cookie.getKey(), String.join("; ", cookie.getValue()));
        try {
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("X-CSRF-Token", csrf);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] payload = encoded.getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count, since non-ASCII
                // text takes more bytes.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            int status = connection.getResponseCode();
            // Cookies are stored before any status check, so those set by error or redirect
            // replies are kept too.
            cookies.put(uri, connection.getHeaderFields());
            if (status >= 300 && status < 400)
                throw new IOException("The API redirected. Check the service address.");
            // Error statuses use the error stream so the server's JSON message can still be read.
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body == null) throw new IOException("No response from the service.");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192]; int count;
            try (body) {
                while ((count = body.read(chunk)) != -1) {
                    // The cap is checked before writing, so the buffer never passes 2,000,000
                    // bytes; 1,995,000 buffered plus an 8,192-byte chunk throws.
                    if (buffer.size() + count > 2_000_000) throw new IOException("Service response is too large.");
                    buffer.write(chunk, 0, count);
                }
            }
            JSONObject result;
            try { result = new JSONObject(buffer.toString("UTF-8")); }
            catch (Exception e) { throw new IOException("Unexpected server response. Contact the operator."); }
            // A token is taken even from failed replies, before the success check.
            if (result.has("csrf_token")) csrf = result.getString("csrf_token");
            // A 200 reply whose success is false or absent also throws, with status 200.
            if (status >= 400 || !result.optBoolean("success"))
                throw new ApiException(status, result.optString("message", "Request failed."));
            return result;
        } finally { connection.disconnect(); }
    }

    /**
     * An empty map yields an empty string; pairs follow the map's iteration order.
     */
    static String encode(Map<String, String> fields) throws Exception {
        StringJoiner body = new StringJoiner("&");
        for (Map.Entry<String, String> field : fields.entrySet())
            body.add(URLEncoder.encode(field.getKey(), "UTF-8") + "="
                + URLEncoder.encode(field.getValue(), "UTF-8"));
        return body.toString();
    }

    static final class ApiException extends IOException {
        final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }
}
