/*
 * Pins the byte layout of the upgrade frames and how the static state machine in UpgradeController
 * reacts to replies. Tests build replies with frame(), which appends a correct checksum, and drive
 * the controller through onFrame and next(). toDataState walks the controller from enquiry into
 * the data phase over a generated image file. Going by the test names, the asserted states are: 0
 * asks for the device id, 1 enquires, 3 is done, 4 sends data, 5 ends, and 6 has failed.
 */
package com.evrotro.app;

import com.evrotro.app.storage.AppPaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** F5 IAP frames and their reply checks (checksum rules: FrameChecksum). */
@RunWith(RobolectricTestRunner.class)
public class UpgradeControllerRulesTest {
    private final File image = new File(AppPaths.evrotroUpdateFile);

    @Before
    public void setUp() {
        // The controller keeps static state, so it is reset both before and after every test.
        UpgradeController.reset();
    }

    @After
    public void tearDown() {
        UpgradeController.reset();
        // The image file lives at a fixed app path and is deleted so that one test's data cannot
        // feed the next.
        image.delete();
    }

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** Bytes plus a correct checksum byte. */
    private static byte[] frame(int... v) {
        // Copies the bytes with one extra zero slot and then fills that slot; checksum ignores the
        // last byte, so the placeholder does not count.
        byte[] r = Arrays.copyOf(b(v), v.length + 1);
        r[v.length] = FrameChecksum.checksum(r);
        return r;
    }

    private static byte[] enquiry(int idle, int fw, int recover, int upg, int batt) {
        // Yields 14 bytes: the header, the length 0x0A, five filler bytes, the five fields and the
        // checksum.
        return frame(0xF5, 0xA6, 0x0A, 1, 2, 3, 4, 5, idle, fw, recover, upg, batt);
    }

    private void toDataState(int fileLength, int recover) throws IOException {
        image.getParentFile().mkdirs();
        byte[] data = new byte[fileLength];
        // Each byte holds its 1-based 1024-byte block number (bytes 0 to 1023 are 1, bytes 1024 to
        // 2047 are 2), so tests can tell which block a frame carries.
        for (int i = 0; i < fileLength; i++) data[i] = (byte) (i / 1024 + 1);
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(data);
        }
        UpgradeController.configure(20, 1600, 0x88);
        UpgradeController.setState(1);
        // An enquiry with an upgrade pending moves to state 2, and the 0xAB reply then moves to
        // data sending, state 4.
        UpgradeController.onFrame(enquiry(0, 1, recover, 1, 11));
        assertEquals(2, UpgradeController.getState());
        UpgradeController.onFrame(frame(0xF5, 0xA6, 0x01, 0xAB));
        assertEquals(4, UpgradeController.getState());
    }

    @Test
    public void checksumIsTheEightBitSumOfAllButTheLastByte() {
        // 0xF5 + 0xA5 + 0x01 + 0xCC = 0x267, which keeps 0x67; the trailing 0x00 is not summed. In
        // the second case, 0xFF + 0x02 = 0x101 wraps to 0x01.
        assertEquals(0x67, FrameChecksum.checksum(b(0xF5, 0xA5, 0x01, 0xCC, 0x00)));
        assertEquals(0x01, FrameChecksum.checksum(b(0xFF, 0x02, 0x77)));
    }

    @Test
    public void blockChecksumIsTheSixteenBitSumOfTheRange() {
        byte[] buf = new byte[310];
        Arrays.fill(buf, 4, 304, (byte) 0xFF);
        buf[0] = buf[305] = 0x7F;
        // 300 × 0xFF = 76500 = 0x12AD4, which is cut to 0x2AD4. The 0x7F bytes at indices 0 and
        // 305 lie outside the range and must not count.
        assertEquals((300 * 0xFF) & 0xFFFF, FrameChecksum.blockChecksum(buf, 4, 300));
    }

    @Test
    public void shortRequestFrames() {
        assertArrayEquals(b(0xF5, 0xA5, 0x01, 0xCC, 0x67), UpgradeController.buildDevIdRequest());
        assertArrayEquals(b(0xF5, 0xA6, 0x01, 0x00, 0x9C), UpgradeController.buildEnqRequest());
        assertArrayEquals(b(0xF5, 0xA6, 0x01, 0xBB, 0x57), UpgradeController.buildEndRequest());
    }

    @Test
    public void startFrameCarriesBlockSizeCountAndDelay() {
        // Block size 20 appears as 0x00 0x14 and count 1600 as 0x06 0x40. Of the delay 5000
        // (0x1388), only the low byte 0x88 is sent, and the checksum 0x32D keeps 0x2D.
        assertArrayEquals(b(0xF5, 0xA6, 0x06, 0xAA, 0x00, 0x14, 0x06, 0x40, 0x88, 0x2D),
                UpgradeController.buildStartFrame(20, 1600, 5000));
    }

    @Test
    public void dataFrameIsPaddedToOneKilobyteWithBothChecksums() {
        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 0x11);
        byte[] f = UpgradeController.buildDataFrame(1, data);
        // 4 header bytes + 1024 data bytes + 2 block checksum bytes + 1 frame checksum byte =
        // 1031.
        assertEquals(1031, f.length);
        // Byte 2 is the block number 1, byte 3 is 0xFE, and the data starts at index 4.
        assertArrayEquals(b(0xF5, 0xA7, 0x01, 0xFE, 0x11), Arrays.copyOf(f, 5));
        assertEquals((byte) 0x11, f[1003]);
        // The 1000 data bytes fill indices 4 to 1003; the remaining 24 of the 1024 are 0xFF
        // padding.
        for (int i = 1004; i < 1028; i++) assertEquals((byte) 0xFF, f[i]);
        // The block checksum covers the padding too: 17000 + 6120 = 23120 = 0x5A50, stored high
        // byte first at indices 1028 and 1029.
        int cs = 1000 * 0x11 + 24 * 0xFF;
        assertEquals((byte) (cs >> 8), f[1028]);
        assertEquals((byte) cs, f[1029]);
        assertEquals(FrameChecksum.checksum(f), f[1030]);
    }

    @Test
    public void devIdReplyIsAcceptedAndMovesToEnquiry() {
        byte[] reply = frame(0xF5, 0xA5, 0x0B, 1, 2, 3, 4, 5, 6, '1', '2', '3', '4', '5');
        UpgradeController.DevIdReply id = UpgradeController.parseDevIdReply(reply);
        // The six id bytes and the five type bytes come back as lowercase hex, so the ASCII digits
        // '1' to '5' read as 31 to 35.
        assertEquals("010203040506", id.deviceId);
        assertEquals("3132333435", id.deviceType);
        UpgradeController.onFrame(reply);
        assertEquals(1, UpgradeController.getState());
    }

    @Test
    public void replyWithABadChecksumIsRejected() {
        byte[] reply = frame(0xF5, 0xA5, 0x0B, 1, 2, 3, 4, 5, 6, '1', '2', '3', '4', '5');
        // Bumping only the last byte breaks the checksum while the length stays valid, so the
        // checksum check is what fails.
        reply[reply.length - 1]++;
        assertNull(UpgradeController.parseDevIdReply(reply));
        assertTrue(UpgradeController.statusMessage.contains("bad frame cs"));
    }

    @Test
    public void fourthBadDevIdReplyFails() {
        // The trailing 0x00 is not the correct checksum 0x67, so every one of these replies is
        // bad; three are tolerated and the fourth moves to the failed state.
        byte[] bad = b(0xF5, 0xA5, 0x01, 0xCC, 0x00);
        for (int i = 0; i < 3; i++) {
            UpgradeController.onFrame(bad);
            assertEquals(0, UpgradeController.getState());
        }
        UpgradeController.onFrame(bad);
        assertEquals(6, UpgradeController.getState());
    }

    @Test
    public void enquiryReplyShorterThanFourteenBytesIsRejected() {
        // Length 0x09 with four fields gives 13 bytes, one short of the 14 that an enquiry reply
        // needs.
        assertNull(UpgradeController.parseEnqReply(frame(0xF5, 0xA6, 0x09, 1, 2, 3, 4, 5, 0, 1, 1, 1)));
        assertTrue(UpgradeController.statusMessage.contains("bad frame length"));
    }

    @Test
    public void enquiryWithNothingToUpgradeIsDone() {
        UpgradeController.setState(1);
        // Idle 1 with firmware 0 leads straight to done without starting the data phase.
        UpgradeController.onFrame(enquiry(1, 0, 0, 1, 80));
        assertEquals(3, UpgradeController.getState());
    }

    @Test
    public void upgradeResumesAtTheRecoverBlock() throws IOException {
        // 2500 bytes make three blocks, the last holding 452 bytes. Recover 3 resumes at that
        // block, so byte 4 is its first data byte, 3, and index 4 + 452 is the first padding byte.
        toDataState(2500, 3);
        byte[] f = UpgradeController.next();
        assertEquals(3, f[2]);
        assertEquals(3, f[4]);
        assertEquals((byte) 0xFF, f[4 + 452]);
    }

    @Test
    public void recoverBlockPastTheEndRestartsAtOne() throws IOException {
        // Recover 9 lies beyond the three blocks, so sending restarts at block 1.
        toDataState(2500, 9);
        assertEquals(1, UpgradeController.next()[2]);
    }

    @Test
    public void dataReplyAdResendsTheSameFrame() throws IOException {
        toDataState(2048, 0);
        byte[] first = UpgradeController.next();
        UpgradeController.onFrame(frame(0xF5, 0xA6, 0x01, 0xAD));
        // After 0xAD, next() returns the very same array rather than a rebuilt copy; 0xAB then
        // advances to block 2.
        assertSame(first, UpgradeController.next());
        UpgradeController.onFrame(frame(0xF5, 0xA6, 0x01, 0xAB));
        assertEquals(2, UpgradeController.next()[2]);
    }

    @Test
    public void lastBlockAcceptedThenEndConfirmed() throws IOException {
        // A 1024-byte image is one block, so accepting it ends the data phase. State 5 sends the
        // end request, and the 0xBE reply completes the upgrade in state 3.
        toDataState(1024, 1);
        UpgradeController.next();
        UpgradeController.onFrame(frame(0xF5, 0xA6, 0x01, 0xAB));
        assertEquals(5, UpgradeController.getState());
        assertArrayEquals(UpgradeController.buildEndRequest(), UpgradeController.next());
        UpgradeController.onFrame(frame(0xF5, 0xA6, 0x01, 0xBE));
        assertEquals(3, UpgradeController.getState());
    }
}
