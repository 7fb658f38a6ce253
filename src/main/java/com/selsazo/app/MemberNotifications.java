/*
 * Keeps one device token for polling member update notifications, stored in private shared
 * preferences as AES-GCM ciphertext under a key held in the Android Keystore, with its IV,
 * endpoint, owner user id and a cursor. enable encrypts and stores these, creates the channel and
 * schedules a periodic persisted job; disable cancels the job, clears notifications and removes
 * the entries. check, run by the job or by checkNow's thread, decrypts the token, asks the
 * endpoint for items after the cursor, posts one notification if any is unread and advances the
 * cursor. The class lock serialises preference access, and the "secret" read at the start is
 * compared again later so that results from a token disabled or replaced mid-request are dropped.
 */
package com.selsazo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class MemberNotifications {
    /**
     * The same id is used by enable's schedule and disable's cancel; scheduling again with this id
     * replaces the existing job.
     */
    static final int JOB = 3101;
    static final String CHANNEL = "member_updates";
    private static final String KEY = "tulong_notification_key";
    /**
     * Set while a check runs so the job and checkNow never poll concurrently.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("notification_device", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first calls cannot each generate and store a different id; commit writes
     * before the id is returned.
     */
    static synchronized String installation(Context context) {
        String id = prefs(context).getString("installation", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("installation", id).commit();
        }
        return id;
    }

    /**
     * Enabled state rests only on "secret", which enable writes and disable removes.
     */
    static boolean enabled(Context context) {
        return prefs(context).contains("secret");
    }

    /**
     * Both the stored endpoint and owner must match; owner is stored as "" when no user was signed
     * in during enable.
     */
    static boolean belongsTo(Context context, String endpoint, String userId) {
        return enabled(context) && endpoint.equals(prefs(context).getString("endpoint", ""))
                && userId.equals(prefs(context).getString("owner", ""));
    }

    /**
     * Creates the key on first use; the Keystore spec allows only GCM without padding, so the
     * cipher strings below must match, and the cipher generates the IV itself.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY, null);
    }

    /**
     * The endpoint is validated before anything is stored, so an invalid one throws with no state
     * changed.
     */
    static synchronized void enable(Context context, String secret, String endpoint, long cursor) throws Exception {
        ApiClient.validateEndpoint(endpoint);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Each call encrypts with a fresh IV, which is stored next to the ciphertext because check
        // needs it to decrypt.
        byte[] encrypted = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        AppState state = (AppState) context.getApplicationContext();
        String owner = state.user == null ? "" : state.user.optString("id");
        prefs(context).edit()
                .putString("owner", owner)
                .putString("secret", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("endpoint", endpoint).putLong("cursor", cursor).commit();
        channels(context);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // 900_000 ms is 15 minutes; the 30-second exponential backoff applies when the job
        // finishes asking for a retry.
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, NotificationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900_000).setPersisted(true)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        // On failure the stored state is rolled back so enabled() does not report true without a
        // scheduled job.
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            disable(context);
            throw new IOException("Android could not schedule updates. Try again.");
        }
    }

    static synchronized void disable(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB);
        // cancelAll removes every notification this app has posted, not only this channel's; the
        // installation id is kept.
        context.getSystemService(NotificationManager.class).cancelAll();
        prefs(context).edit().remove("secret").remove("iv").remove("endpoint").remove("cursor")
                .remove("owner").commit();
    }

    /**
     * Called from enable and before each post, so the channel exists even if enable was never
     * called in this process.
     */
    static void channels(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Tulong Lima updates",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Request and donation status updates");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static void checkNow(Context context) {
        Context app = context.getApplicationContext();
        // Uses the application context so the thread holds no Activity; the result and any
        // exception are discarded.
        new Thread(() -> { try { check(app); } catch (Exception ignored) {} }, "member-updates").start();
    }

    // Returns false when the periodic job should retry later.
    static boolean check(Context context) throws Exception {
        // When another check is running this reports success, so the job does not retry.
        if (!checking.compareAndSet(false, true)) return true;
        try {
        String secret; String token; String endpoint; long cursor;
        // Reads the stored values as one snapshot so enable or disable cannot interleave;
        // decryption uses the stored IV and a 128-bit tag.
        synchronized (MemberNotifications.class) {
            secret = prefs(context).getString("secret", "");
            if (secret.isEmpty()) return true;
            endpoint = prefs(context).getString("endpoint", "");
            cursor = prefs(context).getLong("cursor", 0L);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(prefs(context).getString("iv", ""), Base64.NO_WRAP)));
            token = new String(cipher.doFinal(Base64.decode(secret, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        }
        // The stored endpoint is validated again; a cursor of 42 yields
        // "?action=device_notifications&after=42".
        HttpURLConnection http = (HttpURLConnection) new URL(ApiClient.validateEndpoint(endpoint)
                + "?action=device_notifications&after=" + cursor).openConnection();
        JSONObject data;
        try { http.setConnectTimeout(12_000);
            // Redirects are not followed, so a 3xx reply falls into the non-200 branch and is
            // retried.
            http.setReadTimeout(20_000); http.setInstanceFollowRedirects(false);
            http.setRequestProperty("X-Device-Token", token);
            http.setRequestProperty("Accept", "application/json");
            int status = http.getResponseCode();
            if (status == 401) { synchronized (MemberNotifications.class) {
                // Disables only if the token used is still the stored one, so a newer enable made
                // during the request survives.
                if (secret.equals(prefs(context).getString("secret", ""))) disable(context);
            } return true; }
            if (status != 200) return false;
            try (InputStream input = http.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096]; int count;
                while ((count = input.read(chunk)) != -1) {
                    // The body is capped at 131_072 bytes; the exception propagates and the job
                    // treats it as a retry.
                    if (buffer.size() + count > 131_072) throw new IOException("Update response too large");
                    buffer.write(chunk, 0, count);
                }
                data = new JSONObject(buffer.toString("UTF-8"));
            }
        } finally { http.disconnect(); }
        synchronized (MemberNotifications.class) {
            // If the token changed during the request, the results are dropped and the cursor
            // stays unchanged.
            if (!secret.equals(prefs(context).getString("secret", ""))) return true;
        JSONArray items = data.optJSONArray("notifications");
        if (items == null) return false;
        String kind = ""; boolean unread = false;
        for (int index = 0; index < items.length(); index++) { JSONObject item = items.getJSONObject(index);
            // The cursor only grows: with cursor 10 and ids 11, 14, 12 it becomes 14, and a
            // missing id reads as 0; kind comes from the last unread item.
            cursor = Math.max(cursor, item.optLong("id"));
            if (item.isNull("read_at")) { unread = true; kind = item.optString("kind"); }
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // One notification id is reused, so each batch replaces the previous one; if notifications
        // are off, the cursor still advances past these items.
        if (unread && manager.areNotificationsEnabled()) { channels(context);
            PendingIntent open = PendingIntent.getActivity(context, 4101, new Intent(context,
                    MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("updates", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            boolean filipino = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                    .getString("language", "en").equals("tl");
            manager.notify(4101, new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(L10n.text(context, UpdateMessages.title(kind))).setContentText(filipino
                            ? "Buksan ang app para makita ang update sa tulong o donasyon."
                            : "Open the app to review your request or donation updates.")
                    .setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(true).build());
        }
        // The cursor is committed only after posting, so a failure before here repeats the same
        // range next time.
        prefs(context).edit().putLong("cursor", cursor).commit(); return true;
        }
        } finally { checking.set(false); }
    }
}
