package com.alradex.telltale;

import example.studio.services.EventLogServer;

import org.junit.After;
import org.junit.Before;

/** The event-log server stand-in for the push tests, on the port the app's URL names. */
abstract class EventLogServerTestBase {

    EventLogServer server;

    // Started per test, once Robolectric has installed its security provider, so that the server's
    // default TLS context is the one the app's connection uses.
    @Before
    public void startServer() throws Exception {
        server = new EventLogServer(443);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
