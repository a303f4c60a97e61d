/*
 * Polls a condition until it holds or a minute passes, advancing Robolectric's main looper between
 * checks so that work posted back from background threads runs.
 */
package com.obrolio.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Waits for what the app does on threads of its own, running the main looper's due work meanwhile.
 */
public class Await {

    /** Fails after a minute. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 50 ms of real time and advances 100 ms of looper time; the deadline is
        // measured in real time.
        for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Without this, callbacks posted to the main looper would never run under Robolectric
            // and the condition could stay false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
