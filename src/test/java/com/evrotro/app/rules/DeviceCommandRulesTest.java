/*
 * Exercises DeviceCommand and DeviceController around a firmware upgrade. It covers spotting a
 * bootloader from CCC or an XM: SOH line, the factory-mode upgrade command, the checksum probe,
 * the XMODEM block exchange and the version predicates. Both classes share static state (state,
 * deviceType, hardwareVersion, deviceSubType, firmwareVersion), so each test sets what it needs
 * and setUp resets the rest. Replies sent to the board come out through the controller listener's
 * onData into sent. Results and progress from either class are gathered in progress.
 */
package com.evrotro.app.rules;

import android.os.Looper;

import com.evrotro.app.modules.bluetooth.DeviceCommand;
import com.evrotro.app.modules.bluetooth.DeviceCommand.DeviceState;
import com.evrotro.app.modules.bluetooth.DeviceController;
import com.evrotro.app.modules.firmware.update.FirmwareDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bootloader detection, the XMODEM state steps and the device predicates behind the connection sequence. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandRulesTest {
    /**
     * Every number reported lands here, from DeviceCommand's progress listener and from the
     * controller's onResult and onProgress alike.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    private DeviceCommand device;

    @Before
    public void setUp() {
        // Each test gets a fresh DeviceCommand. Its static fields are reset below because they
        // outlive the instance and would otherwise carry over from earlier tests.
        device = new DeviceCommand();
        device.setProgressListener(progress::add);
        DeviceCommand.deviceType = 1;
        DeviceCommand.hardwareVersion = 1;
        DeviceCommand.deviceSubType = 0;
        DeviceCommand.firmwareVersion = 1.0f;
    }

    private DeviceController controller() {
        // The controller is a singleton, so its listener is replaced each time to point at this
        // test's lists.
        DeviceController c = DeviceController.getInstance();
        c.setListener(new DeviceController.DeviceListener() {
            public void onResult(int result) { progress.add(result); }
            public void onProgress(int percent) { progress.add(percent); }
            public void onData(byte[] data) { sent.add(new String(data)); }
        });
        return c;
    }

    /**
     * The state must be DOWNLOAD_IMAGE before startDfuTransfer will arm the zero-filled image. The
     * transfer then waits for the receiver's 'C', which in XMODEM-CRC asks for the first block.
     */
    private void startTransfer(int length) {
        DeviceCommand.state = DeviceState.DEVICE_STATE_UPGRADE_DOWNLOAD_IMAGE;
        device.dfuImage = new byte[length];
        device.dfuImageLength = length;
        device.startDfuTransfer();
        assertEquals(DeviceState.DEVICE_STATE_UPGRADE_START, DeviceCommand.state);
        device.handleIncomingData(new byte[]{'C'}, 1);
    }

    @Test
    public void cccWhileReadingTheVersionNeedsFirmware() {
        // While the software version is being read, CCC shows the board is in its bootloader, so
        // the data is consumed and the state moves to needing firmware.
        DeviceCommand.state = DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION;
        assertTrue(device.handleIncomingData("CCC".getBytes(), 3));
        assertEquals(DeviceState.DEVICE_STATE_UPGRADE_NEED_FIRMWARE, DeviceCommand.state);
    }

    @Test
    public void cccWhenReadyIsIgnored() {
        // In READY the same bytes leave the state unchanged.
        DeviceCommand.state = DeviceState.DEVICE_STATE_READY;
        device.handleIncomingData("CCC".getBytes(), 3);
        assertEquals(DeviceState.DEVICE_STATE_READY, DeviceCommand.state);
    }

    @Test
    public void controllerAsksForTheImageOnCcc() {
        DeviceController c = controller();
        DeviceCommand.state = DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION;
        // Through the controller, CCC goes one step further, to DOWNLOAD_IMAGE. Once the main
        // looper runs, the listener hears dfuImageSize.
        c.handleReceivedData("CCC".getBytes());
        assertEquals(DeviceState.DEVICE_STATE_UPGRADE_DOWNLOAD_IMAGE, DeviceCommand.state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(DeviceController.dfuImageSize), progress);
    }

    @Test
    public void xmSohLineWhileReadingTheVersionNeedsFirmware() {
        DeviceController c = controller();
        DeviceCommand.state = DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION;
        // This text line has the same effect as CCC and is consumed (true) only while the version
        // is being read.
        assertTrue(c.handleResponse("XM: SOH\r\n"));
        assertEquals(DeviceState.DEVICE_STATE_UPGRADE_NEED_FIRMWARE, DeviceCommand.state);
    }

    @Test
    public void xmSohLineWhenReadyIsNotConsumed() {
        DeviceController c = controller();
        DeviceCommand.state = DeviceState.DEVICE_STATE_READY;
        // A false return tells the caller the line was not handled here.
        assertFalse(c.handleResponse("XM: SOH\r\n"));
        assertEquals(DeviceState.DEVICE_STATE_READY, DeviceCommand.state);
    }

    @Test
    public void factoryModeReplyAsksForTheUpgrade() {
        DeviceController c = controller();
        DeviceCommand.deviceType = 3;
        DeviceCommand.state = DeviceState.DEVICE_STATE_UPGRADE_PREPARE;
        // In UPGRADE_PREPARE, the factory-mode reply makes the controller send an upgrade command
        // chosen by deviceType. Type 3 gets a plain upgrade line.
        c.handleResponse("entered factory mode\r\n");
        assertEquals(List.of("upgrade\r\n"), sent);
    }

    @Test
    public void factoryModeReplyOnTypeEightUsesAtUpgrade() {
        DeviceController c = controller();
        DeviceCommand.deviceType = 8;
        DeviceCommand.state = DeviceState.DEVICE_STATE_UPGRADE_PREPARE;
        // Type 8 gets the at+upgrade form with its argument instead.
        c.handleResponse("entered factory mode\r\n");
        assertEquals(List.of("at+upgrade 2576\r\n"), sent);
    }

    /** A valid "css" reply (sequence 0, start 0, count 16) whose checksum differs asks for the first half. */
    @Test
    public void csReplyWithAMismatchProbesTheFirstHalf() {
        DeviceController c = controller();
        // packetData is sized to a 12-byte header plus 16 two-byte words, so the count of 16 stays
        // inside the buffer.
        FirmwareDownloader.packetData = new byte[12 + 2 * 16];
        c.handleCsReply("css 00000001000011\r\n");
        assertEquals(List.of("CSS 000000008\r\n"), sent);
    }

    @Test
    public void imageIsNotArmedUnlessItWasRequested() {
        DeviceCommand.state = DeviceState.DEVICE_STATE_READY;
        // Without DOWNLOAD_IMAGE first, startDfuTransfer leaves the state alone.
        device.startDfuTransfer();
        assertEquals(DeviceState.DEVICE_STATE_READY, DeviceCommand.state);
    }

    @Test
    public void firstNotificationAfterLoadingSendsBlockOne() {
        startTransfer(256);
        assertEquals(DeviceState.DEVICE_STATE_UPGRADE_PROGRESS, DeviceCommand.state);
        // 133 bytes is one XMODEM-CRC block: SOH, the block number, its complement, 128 data bytes
        // and two CRC bytes. Byte 1 holds block number 1.
        assertEquals(133, device.pendingLength);
        assertEquals(1, device.pendingData[1]);
    }

    @Test
    public void ackOfTheEotFinishesWithResult200() {
        startTransfer(256);
        // The 256-byte image makes two 128-byte blocks. The first ACK (0x06) brings block two, and
        // the second brings the single-byte EOT, so pendingLength is 1 and nothing has finished
        // yet.
        device.handleIncomingData(new byte[]{0x06}, 1);
        device.handleIncomingData(new byte[]{0x06}, 1);
        assertEquals(1, device.pendingLength);
        assertEquals(DeviceState.DEVICE_STATE_UPGRADE_PROGRESS, DeviceCommand.state);
        assertFalse(progress.contains(DeviceCommand.RESULT_FINISHED));
        device.handleIncomingData(new byte[]{0x06}, 1);
        assertEquals(DeviceState.DEVICE_STATE_UPGRADE_FINISHED, DeviceCommand.state);
        assertTrue(progress.contains(DeviceCommand.RESULT_FINISHED));
    }

    @Test
    public void sixteenSilentSecondsTimeOutWithResult201() {
        DeviceCommand.state = DeviceState.DEVICE_STATE_UPGRADE_PROGRESS;
        // Nothing is received. 14 s of looper time does not time out but 17 s does, so the
        // deadline falls between them, and RESULT_TIMEOUT is the only report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(DeviceState.DEVICE_STATE_UPGRADE_PROGRESS, DeviceCommand.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(DeviceState.DEVICE_STATE_UPGRADE_FINISHED, DeviceCommand.state);
        assertEquals(List.of(DeviceCommand.RESULT_TIMEOUT), progress);
    }

    @Test
    public void ulcsGateNeedsTypeOneFirmwareAbove113() {
        // deviceType is 1 from setUp. Version 1.13 itself fails and 1.14 passes, so the bound is
        // strictly above 1.13.
        DeviceCommand.firmwareVersion = 1.13f;
        assertFalse(DeviceCommand.isTypeOneFirmwareAbove113());
        DeviceCommand.firmwareVersion = 1.14f;
        assertTrue(DeviceCommand.isTypeOneFirmwareAbove113());
    }

    @Test
    public void fastUpgradeNeedsTypeThreeWithSubTwoOrFirmware22() {
        DeviceCommand.deviceType = 3;
        // Subtype 2 passes even with firmwareVersion 1.0 from setUp. Subtype 1 needs firmware 2.2,
        // and 2.1 fails.
        DeviceCommand.deviceSubType = 2;
        assertTrue(DeviceCommand.supportsFastUpgrade());
        DeviceCommand.deviceSubType = 1;
        DeviceCommand.firmwareVersion = 2.2f;
        assertTrue(DeviceCommand.supportsFastUpgrade());
        DeviceCommand.firmwareVersion = 2.1f;
        assertFalse(DeviceCommand.supportsFastUpgrade());
    }
}
