/*
 * Returns display text: the key itself unless the language preference is "tl", else its entry in
 * the tagalog.json asset, cached statically after the first successful load.
 */
package com.selsazo.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class L10n {
    private static JSONObject tagalog;

    static String text(Context context, String key) {
        if (key == null || !context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
            .getString("language", "en").equals("tl")) return key == null ? "" : key;
        if (tagalog == null) {
            try (InputStream input = context.getAssets().open("tagalog.json");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                tagalog = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            } catch (Exception ignored) { return key; }
        }
        // Keys missing from the file fall back to the key itself.
        return tagalog.optString(key, key);
    }
}
