/*
 * Keeps JSON draft text per scope and retry tokens per scope and payload in SQLite. key returns
 * the same token for an identical scope and payload until forgetKeys removes it, so resending
 * unchanged content reuses its token. Upgrading from schema 1 copies the single old draft row into
 * the legacy scope.
 */
package com.selsazo.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

import org.json.JSONObject;

final class DraftStore extends SQLiteOpenHelper {
    DraftStore(Context context) { super(context, "drafts.db", null, 2); }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE drafts(scope TEXT PRIMARY KEY,payload TEXT NOT NULL)");
        // The composite key makes each scope and payload pair unique, which key relies on.
        database.execSQL("CREATE TABLE retries(scope TEXT,payload TEXT,token TEXT NOT NULL,PRIMARY KEY(scope,payload))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only version 1 is migrated; onCreate builds the new tables before the old row is copied.
        if (oldVersion == 1) {
            onCreate(database);
            try (Cursor old = database.rawQuery("SELECT title,story,amount FROM draft WHERE id=1", null)) {
                if (old.moveToFirst()) {
                    JSONObject value = new JSONObject();
                    try {
                        // The old amount column is stored under target_pesos.
                        value.put("title", old.getString(0)); value.put("story", old.getString(1)); value.put("target_pesos", old.getString(2));
                    } catch (Exception e) { throw new IllegalStateException(e); }
                    ContentValues row = new ContentValues();
                    row.put("scope", "legacy"); row.put("payload", value.toString());
                    database.insertOrThrow("drafts", null, row);
                }
            }
            // The old table is dropped whether or not it had a row.
            database.execSQL("DROP TABLE draft");
        }
    }

    String read(String scope) {
        try (Cursor value = getReadableDatabase().query("drafts", new String[]{"payload"}, "scope=?",
            new String[]{scope}, null, null, null)) {
            // Returns "{}" when no draft exists, so callers always get parsable JSON.
            return value.moveToFirst() ? value.getString(0) : "{}";
        }
    }

    void save(String scope, String payload) {
        ContentValues row = new ContentValues(); row.put("scope", scope); row.put("payload", payload);
        // Replace overwrites any earlier draft for the same scope.
        getWritableDatabase().insertWithOnConflict("drafts", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    String key(String scope, String payload) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("scope", scope); row.put("payload", payload); row.put("token", UUID.randomUUID().toString());
        // Ignore keeps an existing token and discards the new UUID; the query then returns
        // whichever token is stored.
        database.insertWithOnConflict("retries", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor value = database.query("retries", new String[]{"token"}, "scope=? AND payload=?",
            new String[]{scope, payload}, null, null, null)) {
            if (!value.moveToFirst()) throw new IllegalStateException("Retry storage unavailable");
            return value.getString(0);
        }
    }

    void clear(String scope) { getWritableDatabase().delete("drafts", "scope=?", new String[]{scope}); }
    /**
     * After this, the next key call for that scope issues a fresh UUID.
     */
    void forgetKeys(String scope) { getWritableDatabase().delete("retries", "scope=?", new String[]{scope}); }
}
