/*
 * Feeds CRLF-ended reply lines to HomeActivity.onDataReceived and checks which query
 * DeviceCommand.state moves to for device types 1, 3 and 8. It also checks the HomeActivity or
 * DeviceCommand static that each reply fills. Both classes keep this in static fields, so setUp
 * resets the device type and versions before every test, and each test sets its own starting
 * state.
 */
package com.evrotro.app.ui.main.activity;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.evrotro.app.modules.bluetooth.DeviceCommand;
import com.evrotro.app.modules.bluetooth.DeviceCommand.DeviceState;
import com.evrotro.app.service.CoreServiceConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The connection's query sequence: each reply moves DeviceCommand.state to the next query, by device type. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSequenceRulesTest {
    private HomeActivity home;

    @Before
    public void setUp() {
        // Runs the pending main-looper tasks before the core service is required to be present.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(CoreServiceConnection.getInstance().getService());
        // The activity is built but never created, so the test supplies modePager itself.
        home = Robolectric.buildActivity(HomeActivity.class).get();
        home.modePager = new ViewPager(home);
        DeviceCommand.deviceType = 1;
        DeviceCommand.hardwareVersion = 1;
        DeviceCommand.firmwareVersion = 1.0f;
    }

    private void reply(String line, DeviceState expected) {
        // Appends the CRLF ending a device line. The assertion message is the reply, so a failure
        // names the line that moved the state wrongly.
        home.onDataReceived((line + "\r\n").getBytes());
        assertEquals(line, expected, DeviceCommand.state);
    }

    @Test
    public void typeOneReadsAudioLanBrandBatteryThenPks() {
        DeviceCommand.state = DeviceState.DEVICE_STATE_READING_SPEEDMODE;
        // Type 1 walks speed mode, audio, lanid, brand and battery, and only then reaches the PKS
        // query.
        reply("speed mode: 2", DeviceState.DEVICE_STATE_READING_AUDIO);
        reply("audio=0", DeviceState.DEVICE_STATE_READING_LANID);
        reply("lanid=2", DeviceState.DEVICE_STATE_READING_BRAND);
        reply("brand=HX", DeviceState.DEVICE_STATE_READING_BATTERY);
        reply("battery=80", DeviceState.DEVICE_STATE_READING_PKS);
        assertEquals(0, HomeActivity.audioMode);
        assertEquals(2, HomeActivity.lanId);
        assertEquals("HX", HomeActivity.deviceBrand);
        assertEquals(80, HomeActivity.batteryLevel);
    }

    @Test
    public void typeThreeGoesFromSpeedModeToPks() {
        DeviceCommand.deviceType = 3;
        DeviceCommand.state = DeviceState.DEVICE_STATE_READING_SPEEDMODE;
        // Type 3 skips the audio, lanid, brand and battery queries.
        reply("speed mode: 1", DeviceState.DEVICE_STATE_READING_PKS);
    }

    @Test
    public void typeEightReadsTheBtVersionAfterTheBattery() {
        DeviceCommand.deviceType = 8;
        DeviceCommand.state = DeviceState.DEVICE_STATE_READING_BATTERY;
        // Only type 8 asks for the Bluetooth version after the battery. Its "BT version:" reply
        // goes into firmwareVersionString, as the last assertion shows.
        reply("battery=50", DeviceState.DEVICE_STATE_READING_AT_VERSION);
        reply("BT version: 1.4.7", DeviceState.DEVICE_STATE_READING_PKS);
        assertEquals("1.4.7", DeviceCommand.firmwareVersionString);
    }

    @Test
    public void replyOutOfTurnIsStoredButDoesNotMoveTheState() {
        DeviceCommand.state = DeviceState.DEVICE_STATE_READING_BRAND;
        // The state waits for a brand reply, but the audio value is still stored.
        reply("audio=1", DeviceState.DEVICE_STATE_READING_BRAND);
        assertEquals(1, HomeActivity.audioMode);
    }
}
