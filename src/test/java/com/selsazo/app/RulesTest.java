package com.selsazo.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void onlyPlainHttpsAddressesOfTheApiScriptAreAccepted() throws Exception {
        assertEquals("https://host.test:8443/api.php", ApiClient.validateEndpoint(" https://host.test:8443/api.php "));
        for (String refused : new String[]{"http://host.test/api.php", "https://host.test/api.php?x=1", "https://user@host.test/api.php",
            "https://host.test/api.php#top", "https://host.test/index.php", "https:///api.php"})
            try { ApiClient.validateEndpoint(refused); fail(refused); } catch (java.io.IOException expected) {}
    }

    @Test
    public void updateTextsMatchRequestKindsExactlyAndPaymentKindsByPrefix() {
        assertEquals("Your request has a review update", UpdateMessages.title("request_suspended"));
        assertEquals("A transfer is awaiting confirmation", UpdateMessages.title("payment_reported_donor"));
        assertEquals("Your transfer has a review update", UpdateMessages.title("request_submitted_again"));
        assertEquals("Your report is saved. Please wait for recipient confirmation; do not send again.", UpdateMessages.body("payment_reported_donor"));
        assertEquals("Open Activity for the latest status. Keep the original transaction reference for review.", UpdateMessages.body("payment_reported"));
    }

    @Test
    public void buttonIconsFollowTheFirstMatchingRule() {
        assertEquals("sound", UiIcon.forLabel("Sound settings"));
        assertEquals("check", UiIcon.forLabel("Submit request"));
        assertEquals("close", UiIcon.forLabel("Clear draft"));
        assertNull(UiIcon.forLabel("Refresh"));
    }

    @Test
    public void filipinoTextAppliesOnlyWithLanguageTlAndFallsBackToTheKey() {
        AppState app = (AppState) RuntimeEnvironment.getApplication();
        assertEquals("Save", L10n.text(app, "Save"));
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("language", "tl").commit();
        assertEquals("I-save", L10n.text(app, "Save"));
        assertEquals("Maria", L10n.text(app, "Maria"));
        assertEquals("", L10n.text(app, null));
    }

    @Test
    public void theVersionOneDraftMovesToTheLegacyScope() {
        AppState app = (AppState) RuntimeEnvironment.getApplication();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("drafts.db"), null)) {
            old.execSQL("CREATE TABLE draft(id INTEGER PRIMARY KEY,title TEXT,story TEXT,amount TEXT)");
            ContentValues row = new ContentValues();
            row.put("id", 1); row.put("title", "Rice"); row.put("story", "For the week"); row.put("amount", "900");
            old.insert("draft", null, row);
            old.setVersion(1);
        }
        try (DraftStore drafts = new DraftStore(app)) {
            assertEquals("{\"title\":\"Rice\",\"story\":\"For the week\",\"target_pesos\":\"900\"}", drafts.read("legacy"));
        }
    }
}
