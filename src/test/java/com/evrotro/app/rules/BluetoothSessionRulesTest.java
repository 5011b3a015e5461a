/*
 * Drives the BluetoothSession singleton with Robolectric shadow sockets, writing the board's
 * output into each shadow's PipedOutputStream. connected() starts a reader thread on the socket,
 * and the lines it reads reach the listener only after the main looper runs. Tests therefore idle
 * that looper from the test thread before checking events. Because the session is shared, each
 * test installs its own listener, or none, before connecting.
 */
package com.evrotro.app.rules;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.evrotro.app.modules.bluetooth.BluetoothSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The dormant classic-SPP session: text lines read from its socket, and a reconnect (a second connected()). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSessionRulesTest {
    /**
     * This list is filled only by listener callbacks, which run when awaitEvents or a test idles
     * the main looper.
     */
    private final List<String> events = new ArrayList<>();

    private BluetoothSession session(boolean withListener) {
        BluetoothSession s = BluetoothSession.getInstance();
        // When withListener is false the listener is set to null, so a test can see what happens
        // to lines that nobody hears. Otherwise connects, disconnects and data are all recorded as
        // strings.
        s.setListener(!withListener ? null : new BluetoothSession.SessionListener() {
            public void onBtData(byte[] message) { events.add(new String(message)); }
            public void onBtConnected() { events.add("connected"); }
            public void onBtErrorCode(int level) { }
            public void onBtDisconnected() { events.add("disconnected"); }
            public void onBtStateChanged(int state) { }
        });
        return s;
    }

    /** Runs the main looper until the listener has count events or 5 s have passed. */
    private void awaitEvents(int count) throws InterruptedException {
        // It sleeps 20 ms between idles so the reader thread has time to post. The 250 rounds cap
        // the wait at 5 s.
        for (int t = 0; t < 5000 && events.size() < count; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void twoLinesInOneReadAreBothDelivered() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        session(true).connected(socket, null);
        PipedOutputStream board = shadowOf(socket).getInputStreamFeeder();
        // Both lines go in one write, so the reader has to split them. The expected events keep
        // each line's CR LF.
        board.write("software version: 1.2\r\nbattery=87\r\n".getBytes());
        board.flush();
        awaitEvents(3);
        assertEquals(List.of("connected", "software version: 1.2\r\n", "battery=87\r\n"), events);
    }

    @Test
    public void aLineWithNoListenerIsDropped() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        BluetoothSession s = session(false);
        s.connected(socket, null);
        PipedOutputStream board = shadowOf(socket).getInputStreamFeeder();
        board.write("battery=87\r\n".getBytes());
        board.flush();
        // This loops while the main looper is idle, which means until the reader has posted
        // something, and then runs what was posted. With no listener, that run must not fail, and
        // the state stays at 3.
        for (int t = 0; t < 5000 && shadowOf(Looper.getMainLooper()).isIdle(); t += 20) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, s.getState());
    }

    /**
     * The first link's far end sends an empty line and stays until released; once it is gone the
     * first reader's blocked read fails, as it does on a device when connected() closes the old socket.
     */
    @Test
    public void theReplacedReaderEndingLeavesTheNewLinkConnected() throws Exception {
        BluetoothSession s = session(true);
        BluetoothSocket first = Shadow.newInstanceOf(BluetoothSocket.class);
        PipedOutputStream board = shadowOf(first).getInputStreamFeeder();
        CountDownLatch release = new CountDownLatch(1);
        Thread farEnd = new Thread(() -> {
            try {
                board.write("\r\n".getBytes());
                board.flush();
                release.await();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        farEnd.start();
        // The threads alive before connected() are remembered, so the reader it starts can be
        // picked out by its nested class name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        s.connected(first, null);
        Thread firstReader = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getClass().getName().endsWith("BluetoothSession$ConnectedThread")) {
                firstReader = t;
            }
        }
        // A second connected() on a new socket has to leave the first reader to end on its own.
        s.connected(Shadow.newInstanceOf(BluetoothSocket.class), null);
        // Letting farEnd return ends the pipe's writing thread. A PipedInputStream read fails once
        // its writer has died, and that failure ends the first reader.
        release.countDown();
        farEnd.join();
        firstReader.join(10000);
        assertFalse(firstReader.isAlive());
        awaitEvents(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, s.getState());
        // Only the two connects are heard. The empty line is not passed on as data, and the old
        // reader's failed read reports no disconnect.
        assertEquals(List.of("connected", "connected"), events);
    }
}
