/*
 * Splits a firmware image into 133-byte XMODEM-CRC frames and steps through them one receiver
 * reply at a time. setInput loads the image and resets the counters, and detectCrcRequest spots
 * the receiver's start signal. Each handleAck call either builds the next frame into outputData or
 * reacts to an ACK or NAK. Callers read outputData and outputLength after each call and must send
 * them before calling again, because all data frames share one buffer.
 */
package com.evrotro.app.modules.bluetooth;

import com.evrotro.app.util.Logger;

/**
 * 以 XMODEM-CRC 方式分块发送固件
 *
 */


public class XmodemTransfer {

    protected static final String TAG = "SW->" + XmodemTransfer.class.getSimpleName();

    public final char SOH = 0x01;
    public final char STX = 0x02;
    public final char EOT = 0x04;
    public final char ACK = 0x06;
    public final char NAK = 0x15;
    public final char CAN = 0x18;
    public final char CRC_MODE = 'C';
    public final char CRC_STX = 0x02;
    public final char ASCII_LIMIT = 0x80;
    public final char ETX = 0x03;

    /**
     * Data bytes per frame. frameSize adds the header byte, the block number, its complement and
     * two CRC bytes: 128 + 5 = 133.
     */
    public final int packetSize = 128;
    private final int frameSize = packetSize + 5;
    private final int maxRetries = 10;
    private final byte padByte = 0x1A;

    public byte[] inputData = null;
    public int inputLength = 0;
    public byte[] outputData = null;
    public int outputLength = 0;
    private int crcRequestCount = 0;
    private boolean outputPrepared = false;
    private int inputConsumed = 0;
    /**
     * Starts at 1 and is written into frames as a single byte, so block 256 goes out as 0x00 with
     * complement 0xFF.
     */
    public int blockNumber = 1;
    private byte[] frameBuffer = new byte[frameSize];


    /**
     * Byte-at-a-time CRC-16 with a zero starting value, as used by XMODEM-CRC. The masks keep each
     * step within 16 bits.
     */
    public static int crc16(byte[] buf, int offset, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc = ((crc << 8) | (crc >> 8)) & 0xFFFF;
            crc = crc ^ (buf[offset + i] & 0xFF);
            crc = crc ^ ((crc & 0xFF) >> 4);
            crc = crc ^ (crc << 12) & 0xFFFF;
            crc = crc ^ ((crc & 0xff) << 5) & 0xFFFF;
        }
        return crc;
    }


    private boolean prepareBlock() {
        if (this.inputLength > this.inputConsumed) {
            int size = this.inputLength - this.inputConsumed;
            if (size > this.packetSize) {
                size = this.packetSize;
            }
            for (int i = 0; i < size; ++i) {
                frameBuffer[i + 3] = this.inputData[this.inputConsumed + i];
            }
            // A short final block is filled up to 128 bytes with 0xFF before the CRC is taken over
            // all 128.
            if (size < this.packetSize) {
                for (int i = size; i < this.packetSize; ++i) {
                    frameBuffer[i + 3] = (byte) 0xFF;
                }
            }
            frameBuffer[0] = SOH;
            frameBuffer[1] = (byte) this.blockNumber;
            frameBuffer[2] = (byte) ~blockNumber;
            int crc = XmodemTransfer.crc16(frameBuffer, 3, this.packetSize);
            // The CRC goes out high byte first.
            frameBuffer[this.packetSize + 3] = (byte) (crc >> 8);
            frameBuffer[this.packetSize + 4] = (byte) (crc & 0xFF);
            return true;
        }
        return false;
    }

    /**
     * Returns true on the third 'C' in a row, counted across calls, and any other byte restarts
     * the count. For example, "C" followed by "CC" returns true on the third byte.
     */
    public boolean detectCrcRequest(byte[] data, int length) {
        for (int i = 0; i < length; ++i) {
            if (data[i] == CRC_MODE) {
                ++this.crcRequestCount;
                if (this.crcRequestCount >= 3) {
                    return true;
                }
            } else {
                this.crcRequestCount = 0;
            }
        }
        return false;
    }

    public void setInput(byte[] data, int length) {
        this.inputData = data;
        this.inputLength = length;
        this.outputData = null;
        this.outputLength = 0;
        this.crcRequestCount = 0;
        this.outputPrepared = false;
        this.inputConsumed = 0;
        this.blockNumber = 1;
    }

    /**
     * Returns false when the EOT frame is built or when a reply byte is neither ACK nor NAK. An
     * ACK to the last block builds EOT through the recursive call, whose false result is dropped,
     * so the caller sees true. The reply to that EOT finds no frame prepared, rebuilds EOT and
     * returns false.
     */
    public boolean handleAck(byte[] data, int length) {
        if (!this.outputPrepared) {
            if (this.prepareBlock()) {
                this.outputData = frameBuffer;
                this.outputLength = frameSize;
                this.outputPrepared = true;
                return true;
            } else if ((this.inputLength > 0) && (this.inputConsumed >= this.inputLength)) {
                this.outputData = new byte[1];
                this.outputData[0] = EOT;
                this.outputLength = 1;
                Logger.writeToFile(TAG, "mInLength=" + this.inputLength + ",mInConsumed=" + this.inputConsumed);
                return false;
            }
        } else if ((length > 0) && this.outputPrepared) {
            switch (data[0]) {
                case ACK: {
                    ++this.blockNumber;
                    // Advances a full 128 bytes even after a short last block, so inputConsumed
                    // can pass inputLength. The >= test above still ends the transfer.
                    this.inputConsumed += this.packetSize;
                }
                // fall through: both ACK and NAK prepare the next frame
                case NAK:
                    this.outputPrepared = false;
                    this.handleAck(null, 0);
                    break;
                default: {
                    Logger.writeToFile(TAG, "length=" + length + ",mOutPrepared=" + this.outputPrepared + ",buffer[0]=" + data[0]);
                    return false;
                }
            }
        }

        return true;
    }
}
