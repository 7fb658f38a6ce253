package com.selsazo.app;

import android.content.Intent;
import android.database.Cursor;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScreensTest extends StubTest {
    private static void assertShows(String screen, String expected) {
        assertTrue("expected\n" + expected + "\nin\n" + screen, screen.contains(expected));
    }

    @Test
    public void activityListsOwnRequestsAndATapShowsTheDetails() throws Exception {
        signIn("member@example.test", "member-pass");
        assertShows(phone.send("tap Activity"), "Your requests\nFare to the city clinic\ndeclined · ₱800\nRoof repair after the storm\npending · ₱12000\n");
        assertShows(phone.send("tap Roof repair after the storm"), "Roof repair after the storm\nThe roof over the kitchen leaks.\nTarget: ₱12000\npending\n");
        assertShows(phone.send("back"), "Your requests");
        assertShows(phone.send("back"), "Maria Santos\n[Refresh]");
    }

    @Test
    public void adminSeesTheReviewQueueAndAMemberGetsTheServersRefusal() throws Exception {
        signIn("member@example.test", "member-pass");
        phone.state.call("admin", Collections.emptyMap(), false);
        assertTrue(phone.send("").startsWith("Only admins can review requests."));
        phone.send("tap Sign out");
        signIn("admin@example.test", "admin-pass");
        assertShows(phone.send("tap Admin"), "Review queue\nRoof repair after the storm\npending · ₱12000\n---");
    }

    @Test
    public void updatesShowEachKindsTextAndOpenFromTheNotificationExtra() throws Exception {
        signIn("member@example.test", "member-pass");
        phone.controller.newIntent(new Intent(phone.state, MainActivity.class).putExtra("updates", true));
        assertShows(phone.send(""), "Your request is now visible\nOpen Activity to see your request status and any review note.\n"
            + "Your request is in review\n");
        assertEquals("updates", phone.controller.get().screen);
    }

    @Test
    public void accountSavesTheNameOrShowsTheServersMessage() throws Exception {
        signIn("member@example.test", "member-pass");
        phone.send("tap Account");
        phone.send("type Name =");
        assertTrue(phone.send("tap Save").startsWith("Enter your name."));
        phone.send("type Name = Maria Reyes");
        phone.send("tap Save");
        assertShows(phone.send("back"), "Maria Reyes\n[Refresh]");
    }

    @Test
    public void newRequestKeepsItsDraftAndRetryKeyUntilItIsSubmitted() throws Exception {
        signIn("member@example.test", "member-pass");
        phone.send("tap New request");
        phone.send("type Title = Rice for the week");
        phone.send("type Story = Work stopped after the flood.");
        phone.send("type Target pesos = abc");
        assertTrue(phone.send("tap Submit request").startsWith("Enter the target as whole pesos above zero."));
        String key = retryKey();
        phone.send("tap Submit request");
        assertEquals("a retry of the same draft keeps its key", key, retryKey());
        phone.send("back");
        phone.controller.pause().stop().destroy();
        phone.start();
        assertShows(phone.send("tap New request"), "<Title: Rice for the week>\n<Story: Work stopped after the flood.>\n<Target pesos: abc>");
        phone.send("type Target pesos = 900");
        assertShows(phone.send("tap Submit request"), "Request submitted for review.\n<Title: >\n<Story: >\n<Target pesos: >");
        assertEquals(null, retryKey());
        try (DraftStore drafts = new DraftStore(phone.state)) { assertEquals("{}", drafts.read("request")); }
        phone.send("back");
        assertShows(phone.send("tap Activity"), "Your requests\nRice for the week\npending · ₱900\nFare to the city clinic");
    }

    @Test
    public void clearDraftEmptiesTheForm() throws Exception {
        signIn("member@example.test", "member-pass");
        phone.send("tap New request");
        phone.send("type Title = Rice");
        phone.send("tap Clear draft");
        phone.send("back");
        assertShows(phone.send("tap New request"), "<Title: >");
    }

    private String retryKey() {
        try (DraftStore drafts = new DraftStore(phone.state);
             Cursor row = drafts.getReadableDatabase().rawQuery("SELECT token FROM retries WHERE scope=?", new String[]{"request"})) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void settingsTakeEffectAtOnce() throws Exception {
        signIn("member@example.test", "member-pass");
        phone.send("tap Settings");
        phone.send("tap Sound effects");
        String screen = phone.send("tap Filipino text");
        assertShows(screen, "[x] Tekstong Filipino\n[x] Mga tunog\n");
        assertShows(screen, "sound: tap\n---");
        assertShows(phone.send("back"), "[I-refresh]\n[Aktibidad]\n[Bagong hiling]");
        phone.send("tap Mga setting");
        phone.send("tap Bawasan ang galaw");
        assertTrue(phone.state.getSharedPreferences("preferences", 0).getBoolean("reduce_motion", false));
    }

    @Test
    public void signOutAndARefusedSessionReturnToSignIn() throws Exception {
        signIn("member@example.test", "member-pass");
        assertShows(phone.send("tap Sign out"), "Signed out.\n<Service address: ");
        signIn("member@example.test", "member-pass");
        phone.state.api.clear();
        assertShows(phone.send("tap Refresh"), "Please sign in.\n<Service address: ");
    }
}
