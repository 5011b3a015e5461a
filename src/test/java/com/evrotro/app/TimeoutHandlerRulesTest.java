/*
 * Checks the timing rules of TimeoutHandler with real waits: a scheduled listener fires no earlier
 * than its delay, cancel stops it, and scheduling again before it fires replaces the pending wait
 * instead of adding a second one.
 */
package com.evrotro.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The restartable timeout the IAP upgrade relies on; it fires on its executor thread. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutHandlerRulesTest {
    /**
     * JUnit builds a new test instance for each method, so every test gets its own handler.
     */
    private final TimeoutHandler handler = new TimeoutHandler();

    @Test
    public void firesAfterItsDelay() throws InterruptedException {
        CountDownLatch fired = new CountDownLatch(1);
        long start = System.nanoTime();
        handler.scheduleDelay(100, fired::countDown);
        assertTrue(fired.await(2, TimeUnit.SECONDS));
        // Only the lower bound is strict; the two-second latch wait tolerates a slow thread.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
    }

    @Test
    public void cancelPreventsIt() throws InterruptedException {
        CountDownLatch fired = new CountDownLatch(1);
        handler.scheduleDelay(100, fired::countDown);
        handler.cancel();
        // Waiting four times the delay leaves ample time for a listener that cancel failed to
        // remove to fire anyway.
        assertFalse(fired.await(400, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aNewDelayRestartsTheWait() throws InterruptedException {
        AtomicInteger fires = new AtomicInteger();
        AtomicLong firstFire = new AtomicLong();
        long start = System.nanoTime();
        TimeoutHandler.TimeoutListener count = () -> {
            // compareAndSet from 0 records only the time of the first firing.
            firstFire.compareAndSet(0, System.nanoTime() - start);
            fires.incrementAndGet();
        };
        handler.scheduleDelay(300, count);
        Thread.sleep(200);
        handler.scheduleDelay(300, count);
        Thread.sleep(900);
        assertEquals(1, fires.get());
        // The second call at 200 ms moves the deadline to about 200 + 300 = 500 ms. A firing near
        // 300 ms would mean the first wait survived; the 480 ms bound leaves a little slack for
        // sleep timing.
        assertTrue(firstFire.get() >= TimeUnit.MILLISECONDS.toNanos(480));
    }
}
