/*
 * Feeds the connection one notification with two complete CRLF lines and an unfinished tail, and
 * records what reaches onDataReceived.
 */
package com.evrotro.app.modules.bluetooth;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Text from the board's RX notifications reaches the listener a line at a time. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionRulesTest {
    @Test
    public void everyCompleteLineOfOneNotificationIsDelivered() {
        List<String> lines = new ArrayList<>();
        BluetoothConnection connection = BluetoothConnection.getInstance();
        // The proxy records the payload of onDataReceived only and returns null for every call.
        connection.setConnectionListener((BluetoothConnection.ConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BluetoothConnection.ConnectionListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDataReceived")) lines.add(new String((byte[]) args[0]));
                    return null;
                }));
        // Only the two finished lines arrive, each with its \r\n kept; the trailing batt is held
        // back.
        connection.handleReceivedText("lanid=2\r\nbrand=HX\r\nbatt".getBytes());
        // Delivery is posted to the main looper, so it must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("lanid=2\r\n", "brand=HX\r\n"), lines);
    }
}
