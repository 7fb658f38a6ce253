/*
 * Holds session data shared by the app's screens and lets only one API action run at a time. call
 * marks busy, runs the action on a single background thread, then posts the outcome to the main
 * looper, where screen fields, error, event and notice are set and the one observer is run. A call
 * made while busy is dropped. Login and profile also reload home, and 401 or 419 replies wipe
 * account data and the client's session.
 */
package com.selsazo.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AppState extends Application {
    final ApiClient api = new ApiClient();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each field keeps the last reply for its screen; result keeps the last reply of any action,
     * null on failure.
     */
    JSONObject user, home, activityData, adminData, result, detailData, updates;
    boolean busy = false;
    String event = "", error = "", notice = "";
    Runnable observer;

    @Override
    public void onCreate() {
        super.onCreate();
        String saved = endpoint();
        // A bad saved address is ignored so startup continues; the client then stays unconfigured
        // and every request throws.
        if (!saved.isEmpty()) try { api.configure(saved); } catch (Exception ignored) {}
        MemberNotifications.channels(this);
    }

    String endpoint() {
        // Falls back to the built-in API_URL when no address has been saved.
        return getSharedPreferences("service", MODE_PRIVATE).getString("endpoint", BuildConfig.API_URL);
    }

    void configure(String address) throws Exception {
        // Refusing while busy keeps the endpoint and cookies from changing under a running
        // request.
        if (busy) throw new IllegalStateException("Wait for the current request.");
        api.configure(address);
        // The address is saved only after the client accepted it.
        getSharedPreferences("service", MODE_PRIVATE).edit().putString("endpoint", address).apply();
        clearAccount();
    }

    private void clearAccount() {
        user = home = activityData = adminData = detailData = updates = null;
        MemberNotifications.disable(this);
    }

    void call(String action, Map<String, String> fields, boolean changes) {
        if (busy) return;
        busy = true; error = ""; event = ""; notifyUi();
        // The copy isolates the worker from later changes to the caller's map and sorts the keys
        // before encoding.
        Map<String, String> body = new TreeMap<>(fields);
        if (action.equals("logout"))
            body.put("installation_id", MemberNotifications.installation(this));
        worker.execute(() -> {
            JSONObject data = null, refreshed = null;
            String warning = "";
            Exception failure = null;
            try {
                data = changes ? api.post(action, body) : api.get(action, body);
                // After login or profile, home is reloaded; if that fails, profile still succeeds
                // with a warning, but login fails as a whole.
                if (action.equals("login") || action.equals("profile")) try {
                    refreshed = api.get("home", Collections.emptyMap());
                } catch (Exception refresh) {
                    warning = "Saved successfully, but the latest screen could not load. "
                        + "Refresh to continue.";
                    if (action.equals("login")) throw refresh;
                }
                // getString throws if the reply has no device_token, which is reported as a
                // failure.
                if (action.equals("register_device"))
                    MemberNotifications.enable(this, data.getString("device_token"),
                        endpoint(), data.optLong("cursor"));
                if (action.equals("revoke_device"))
                    MemberNotifications.disable(this);
                // Drop the cookies and CSRF token of the session that just ended.
                if (action.equals("logout"))
                    api.clear();
            } catch (Exception e) { failure = e; }
            // Copies into effectively final locals so the main-thread lambda can read them.
            JSONObject finalData = data, latest = refreshed;
            Exception finalFailure = failure; String finalWarning = warning;
            main.post(() -> {
                busy = false; event = action; result = finalData;
                if (finalFailure != null) {
                    // A timeout may mean the server already acted, hence the warning about sending
                    // money twice.
                    error = finalFailure instanceof SocketTimeoutException
                        ? "Connection timed out. Check Activity before reporting a transfer again; never send money twice."
                        : (finalFailure instanceof UnknownHostException || finalFailure instanceof ConnectException
                            ? "You appear to be offline. Your draft is safe. Reconnect and try again."
                            : finalFailure.getMessage());
                    // Exceptions without a message would otherwise leave error null.
                    if (error == null) error = "Unable to connect. Please try again.";
                    if (finalFailure instanceof ApiClient.ApiException
                        && (((ApiClient.ApiException) finalFailure).status == 401
                            || ((ApiClient.ApiException) finalFailure).status == 419)) {
                        clearAccount();
                        api.clear();
                    }
                } else {
                    // Only these five actions store screen data; others are visible only through
                    // result.
                    switch (action) {
                        case "home": home = finalData; break;
                        case "activity": activityData = finalData; break;
                        case "admin": adminData = finalData; break;
                        // Stores the nested request object, which is null when the reply lacks it.
                        case "details": detailData = finalData.optJSONObject("request"); break;
                        case "notifications": updates = finalData; break;
                    }
                    if (latest != null) home = latest;
                    // With no home loaded, user keeps its previous value.
                    if (home != null) user = home.optJSONObject("user");
                    // After login, notifications stay on only if their registration matches this
                    // endpoint and the logged-in user's id.
                    if (action.equals("login") && MemberNotifications.enabled(this)
                        && (!MemberNotifications.belongsTo(this, endpoint(),
                            user == null ? "" : user.optString("id"))))
                        MemberNotifications.disable(this);
                    if (action.equals("logout")) clearAccount();
                    // A refresh warning takes priority over the server's message.
                    notice = finalWarning.isEmpty()
                        ? finalData.optString("message", "") : finalWarning;
                }
                notifyUi();
            });
        });
    }

    private void notifyUi() { if (observer != null) observer.run(); }
}
