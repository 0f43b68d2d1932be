package com.alviro.sdk;

import static org.junit.Assert.fail;

import android.os.Looper;

import com.alviro.stub.StandInAdServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * Starts the stand-in ad server once, points the SDK at it, and waits for replies to arrive on the
 * main looper.
 */
final class TestSupport {

    private static StandInAdServer server;

    static StandInAdServer server() throws IOException {
        if (server == null) {
            server = new StandInAdServer();
        }
        SDK.AD_SERVER_URL = server.url();
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for up to five seconds.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting.");
    }
}
