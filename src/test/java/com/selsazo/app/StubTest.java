package com.selsazo.app;

import com.selsazo.stubs.ApiServer;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets its own stub API server on a free port and drives the app through the phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
    HttpsServer server;
    final Phone phone = new Phone();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0, System.getProperty("javax.net.ssl.trustStore"));
    }

    @After
    public void stopServer() {
        if (phone.controller != null) phone.controller.pause().stop().destroy();
        server.stop(0);
    }

    String address() { return "https://localhost:" + server.getAddress().getPort() + "/api.php"; }

    /** Starts the app, saves the stub server's address and signs in; returns the screen after it. */
    String signIn(String email, String password) throws Exception {
        phone.start();
        phone.send("type Service address = " + address());
        phone.send("tap Save");
        phone.send("type Email = " + email);
        phone.send("type Password = " + password);
        return phone.send("tap Sign in");
    }
}
