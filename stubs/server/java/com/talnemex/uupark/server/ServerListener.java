/*
 * The server stand-in: a stand-in for the app's HTTP server, written for this project's tests.
 * This JUnit listener (registered with Surefire) starts the server stand-in once, on a free port
 * of 127.0.0.1, before the tests run, and publishes its address as the system property
 * "uupark.server", which the app's UrlConstant.SERVER_URL reads. Tests in any class loader read
 * System.getProperty("uupark.server"). It stops the server when the run ends.
 */
package com.talnemex.uupark.server;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {
    public static final String PROPERTY = "uupark.server";
    private static StubServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        synchronized (ServerListener.class) {
            if (server == null) {
                server = StubServer.start(0);
                System.setProperty(PROPERTY, server.baseUrl());
            }
        }
    }

    @Override
    public void testRunFinished(Result result) {
        synchronized (ServerListener.class) {
            if (server != null) {
                server.stop();
                server = null;
            }
        }
    }

    /** The running server's base URL, e.g. "http://127.0.0.1:41234/uupark" (null if none). */
    public static String serverUrl() {
        return System.getProperty(PROPERTY);
    }
}
