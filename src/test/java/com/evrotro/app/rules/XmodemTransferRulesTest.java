/*
 * Checks XmodemTransfer's sender side against XMODEM-CRC: the CRC, the 133-byte block layout,
 * padding of a short last block, resending on NAK, ending with EOT, 8-bit block numbers, and
 * spotting the receiver's three 'C' bytes. Each transfer test starts from started(), which loads
 * an image and calls handleAck with no reply so the first block is already built. Each test then
 * reads the current frame through out().
 */
package com.evrotro.app.rules;

import com.evrotro.app.modules.bluetooth.XmodemTransfer;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class XmodemTransferRulesTest {
    private static final byte[] ACK = {0x06}, NAK = {0x15};

    private static XmodemTransfer started(int length) {
        byte[] image = new byte[length];
        // The (byte) cast wraps past 255, so each data byte equals its image offset modulo 256,
        // which lets the block tests tell where a byte came from.
        for (int i = 0; i < length; i++) image[i] = (byte) i;
        XmodemTransfer t = new XmodemTransfer();
        t.setInput(image, length);
        assertTrue(t.handleAck(null, 0));
        return t;
    }

    private static byte[] out(XmodemTransfer t) {
        return Arrays.copyOf(t.outputData, t.outputLength);
    }

    @Test
    public void crcIsCrc16Xmodem() {
        // 0x31C3 is the well-known CRC-16/XMODEM check value for the ASCII bytes "123456789".
        assertEquals(0x31C3, XmodemTransfer.crc16("123456789".getBytes(), 0, 9));
    }

    @Test
    public void blockIsSohNumberComplementDataAndCrcOfTheData() {
        byte[] f = out(started(128));
        // 133 bytes are SOH, block number, its complement (~1 is 0xFE), 128 data bytes and two CRC
        // bytes, high byte first; f[130] is data index 127.
        assertEquals(133, f.length);
        assertEquals(0x01, f[0]);
        assertEquals(1, f[1]);
        assertEquals((byte) 0xFE, f[2]);
        assertEquals((byte) 127, f[130]);
        int crc = XmodemTransfer.crc16(f, 3, 128);
        assertEquals((byte) (crc >> 8), f[131]);
        assertEquals((byte) crc, f[132]);
    }

    @Test
    public void shortLastBlockIsPaddedWithFF() {
        XmodemTransfer t = started(200);
        // Block 1 took bytes 0 to 127, so block 2 carries the remaining 72 bytes (200 minus 128)
        // at data indexes 0 to 71; 0xFD is ~2, and the last real byte, 199, sits at f[3 + 71].
        assertTrue(t.handleAck(ACK, 1));
        byte[] f = out(t);
        assertEquals(2, f[1]);
        assertEquals((byte) 0xFD, f[2]);
        assertEquals((byte) 199, f[3 + 71]);
        for (int i = 72; i < 128; i++) assertEquals((byte) 0xFF, f[3 + i]);
        // Only the low CRC byte is compared, and the CRC covers the 0xFF padding too.
        assertEquals(XmodemTransfer.crc16(f, 3, 128) & 0xFF, f[132] & 0xFF);
    }

    @Test
    public void nakResendsTheSameBlock() {
        XmodemTransfer t = started(300);
        byte[] first = out(t);
        assertTrue(t.handleAck(NAK, 1));
        // out() returns a copy, so first still holds block 1 after the NAK.
        assertArrayEquals(first, out(t));
    }

    @Test
    public void ackAfterLastBlockGivesEotAndTheEotAckEndsTheTransfer() {
        XmodemTransfer t = started(128);
        assertTrue(t.handleAck(ACK, 1));
        assertArrayEquals(new byte[]{0x04}, out(t));
        // The ACK to EOT returns false to end the transfer, and outputData still holds the EOT.
        assertFalse(t.handleAck(ACK, 1));
        assertArrayEquals(new byte[]{0x04}, out(t));
    }

    @Test
    public void anyOtherReplyEndsTheTransfer() {
        assertFalse(started(300).handleAck(new byte[]{'C'}, 1));
    }

    @Test
    public void blockNumberWrapsAtEightBits() {
        // 256 * 128 + 1 bytes make 257 blocks; 255 ACKs reach block 256, whose number byte wraps
        // to 0 with complement 0xFF. The loop ignores handleAck's results.
        XmodemTransfer t = started(256 * 128 + 1);
        for (int i = 1; i < 256; i++) t.handleAck(ACK, 1);
        assertEquals(0, t.outputData[1]);
        assertEquals((byte) 0xFF, t.outputData[2]);
    }

    @Test
    public void threeCsCountAcrossNotifications() {
        XmodemTransfer t = new XmodemTransfer();
        assertFalse(t.detectCrcRequest("C".getBytes(), 1));
        // One 'C' and then two more make three, so the count carries over between calls.
        assertTrue(t.detectCrcRequest("CC".getBytes(), 2));
    }

    @Test
    public void anotherByteRestartsTheCCount() {
        XmodemTransfer t = new XmodemTransfer();
        assertFalse(t.detectCrcRequest("CCx".getBytes(), 3));
        // The 'x' resets the count, so the later lone 'C' counts as only one.
        assertFalse(t.detectCrcRequest("C".getBytes(), 1));
    }
}
