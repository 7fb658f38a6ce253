package com.selsazo.app;

import android.app.NotificationManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends StubTest {
    @Test
    public void startShowsSignInAndCreatesTheChannel() throws Exception {
        String screen = phone.start();
        assertTrue(screen, screen.contains("<Service address: " + BuildConfig.API_URL + ">\n[Save]\n<Email: >\n<Password: >\n[Sign in]"));
        assertNotNull(phone.state.getSystemService(NotificationManager.class).getNotificationChannel(MemberNotifications.CHANNEL));
    }

    @Test
    public void refusedAddressShowsWhyAndSavedOneIsKept() throws Exception {
        phone.start();
        phone.send("type Service address = " + address());
        phone.send("tap Save");
        phone.send("type Service address = " + address().replace("https:", "http:"));
        assertTrue(phone.send("tap Save").contains("Enter the full HTTPS API address ending in /api.php."));
        assertEquals(address(), phone.state.endpoint());
        assertEquals(address(), phone.state.getSharedPreferences("service", 0).getString("endpoint", ""));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageThenTheRightOneSignsIn() throws Exception {
        String screen = signIn("member@example.test", "wrong");
        assertTrue(screen, screen.startsWith("Wrong email or password.") && screen.contains("[Sign in]"));
        phone.send("type Password = member-pass");
        screen = phone.send("tap Sign in");
        assertTrue(screen, screen.contains("Maria Santos\n[Refresh]"));
        assertFalse(screen.contains("[Sign in]"));
    }

    @Test
    public void homeListsTheApprovedRequestsAndRefreshes() throws Exception {
        signIn("member@example.test", "member-pass");
        String screen = phone.send("tap Refresh");
        assertTrue(screen, screen.contains("Approved requests\nMedicine for Lolo Ben\napproved · ₱4500\nSchool supplies for Ana\n"));
        assertFalse(screen.contains("Roof repair"));
        assertFalse("only an admin is offered Admin", screen.contains("[Admin]"));
    }
}
