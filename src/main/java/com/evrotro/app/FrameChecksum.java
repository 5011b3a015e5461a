/*
 * Computes frame checksums: checksum adds every byte except the last as unsigned values and keeps
 * 8 bits, while blockChecksum sums a range and keeps 16 bits.
 */
package com.evrotro.app;

class FrameChecksum {
    static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xff;
        }
        return (byte) sum;
    }

    static long blockChecksum(byte[] buf, int offset, int length) {
        long sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum += buf[i] & 0xff;
        }
        return sum & 0xffff;
    }
}
