package com.selsazo.app;

import android.Manifest;
import android.app.NotificationManager;

import com.selsazo.stubs.ApiServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends StubTest {
    private String turnOn() throws Exception {
        signIn("member@example.test", "member-pass");
        phone.send("tap Settings");
        return phone.send("tap Updates on this device");
    }

    private void submit(String title) {
        Map<String, String> request = new HashMap<>();
        request.put("title", title); request.put("story", "Story."); request.put("target_pesos", "700"); request.put("retry_key", title);
        phone.state.call("submit_request", request, true);
    }

    @Test
    public void theJobAnnouncesOnlyItemsNewerThanRegistrationAndTheNotificationOpensUpdates() throws Exception {
        assertTrue(turnOn().contains("[x] Updates on this device"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(phone.controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("job finished\n", phone.send("job").split("Updates are on")[0]);
        assertFalse(phone.send("shade").contains("notification:"));
        submit("Rice");
        phone.send("");
        submit("Milk");
        phone.send("");
        phone.send("job");
        String shade = phone.send("shade");
        assertTrue(shade, shade.startsWith("notification: Your request is in review | Open the app to review your request or donation updates.\nRequest"));
        String screen = phone.send("open");
        assertTrue(screen, screen.startsWith("Your request is in review\nOpen Activity to see your request status and any review note.\nYour request is in review\n"));
        assertEquals("updates", phone.controller.get().screen);
    }

    @Test
    public void turningOffOrSigningOutStopsTheJob() throws Exception {
        turnOn();
        assertTrue(phone.send("tap Updates on this device").contains("[ ] Updates on this device"));
        assertTrue(phone.send("job").startsWith("no job scheduled"));
        phone.send("tap Updates on this device");
        phone.send("back");
        phone.send("tap Sign out");
        assertTrue(phone.send("job").startsWith("no job scheduled"));
    }

    @Test
    public void anUnknownDeviceTokenTurnsUpdatesOff() throws Exception {
        turnOn();
        int port = server.getAddress().getPort();
        server.stop(0);
        server = ApiServer.start(port, System.getProperty("javax.net.ssl.trustStore"));
        phone.send("job");
        assertFalse(MemberNotifications.enabled(phone.state));
        assertTrue(phone.send("job").startsWith("no job scheduled"));
    }

    @Test
    public void comingToTheFrontChecksForUpdates() throws Exception {
        turnOn();
        submit("Rice");
        phone.send("");
        phone.controller.pause().resume();
        NotificationManager manager = phone.state.getSystemService(NotificationManager.class);
        for (int tries = 0; tries < 500 && manager.getActiveNotifications().length == 0; tries++) Thread.sleep(20);
        assertEquals(1, manager.getActiveNotifications().length);
    }

    @Test
    public void signingInAsAnotherUserTurnsUpdatesOff() throws Exception {
        turnOn();
        Map<String, String> login = new HashMap<>();
        login.put("email", "admin@example.test"); login.put("password", "admin-pass");
        phone.state.call("login", login, true);
        phone.send("");
        assertFalse(MemberNotifications.enabled(phone.state));
    }
}
