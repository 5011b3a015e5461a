/*
 * Checks the hex and text helpers of ByteUtils on byte arrays that include values above 0x7F,
 * where Java bytes are negative.
 */
package com.evrotro.app.rules;

import com.evrotro.app.util.ByteUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ByteUtilsRulesTest {
    /**
     * Each int is cast to a byte, so arrays can be written with values such as 0x80 or 0xFF that a
     * byte literal would reject.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    @Test
    public void byteToHexIsTwoUppercaseDigitsEvenForNegativeBytes() {
        assertEquals("AB", ByteUtils.byteToHex((byte) 0xAB));
        assertEquals("05", ByteUtils.byteToHex((byte) 5));
    }

    @Test
    public void intToHexEmitsExactlyTheRequestedNibbles() {
        // Only the low nibbles are kept, so 0x1A3 with two digits gives A3. Short values are
        // zero-padded, so 5 with four digits gives 0005.
        assertEquals("A3", ByteUtils.intToHex(0x1A3, 2));
        assertEquals("0005", ByteUtils.intToHex(5, 4));
    }

    @Test
    public void bytesToHexCoversEveryByte() {
        assertEquals("007F80FF", ByteUtils.bytesToHex(b(0x00, 0x7F, 0x80, 0xFF)));
    }

    @Test
    public void rangeHexTakesOnlyTheRange() {
        assertEquals("0203", ByteUtils.bytesToHexRange(b(1, 2, 3, 4), 1, 2));
    }

    @Test
    public void rangeHexIsClampedToTheArrayEnd() {
        // Offset 1 with length 5 on three bytes is cut down to the two bytes that remain.
        assertEquals("0203", ByteUtils.bytesToHexRange(b(1, 2, 3), 1, 5));
    }

    @Test
    public void rangeHexWithOffsetPastTheEndIsEmpty() {
        assertEquals("", ByteUtils.bytesToHexRange(b(1, 2, 3), 5, 2));
    }

    @Test
    public void printableAsciiReplacesControlAndHighBytesWithDots() {
        // CR, 0x7F and 0x80 each become a dot, while A and ~, the two ends of the printable range,
        // are kept.
        assertEquals("A...~", ByteUtils.toPrintableAscii(b('A', '\r', 0x7F, 0x80, '~')));
    }

    @Test
    public void textAllowsCrLfTabButNoOtherControlOrHighByte() {
        assertTrue(ByteUtils.isTextBytes("ok\r\n\t".getBytes()));
        assertFalse(ByteUtils.isTextBytes(b('o', 0x00)));
        assertFalse(ByteUtils.isTextBytes(b('o', 0x80)));
    }

    @Test
    public void printableRejectsCrLf() {
        // isPrintableBytes is stricter than isTextBytes: CR and LF pass as text but fail here.
        assertTrue(ByteUtils.isPrintableBytes("12.5,80".getBytes()));
        assertFalse(ByteUtils.isPrintableBytes("ok\r\n".getBytes()));
    }
}
