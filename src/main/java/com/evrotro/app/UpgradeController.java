/*
 * Uploads an update file to a device over a framed byte protocol, run as one static state machine.
 * The caller asks next() for the frame to send in the current state, and next() also arms a
 * response timeout. Each received reply goes to onFrame, which stops the timeout, parses the reply
 * and moves the state; an expired timeout reaches onResponseTimeout through the TimeoutHandler
 * listener. States run 0 (device id), 1 (enquiry), 2 (start), 4 (data blocks), 5 (end), stopping
 * at 3 or, on failure, at 6. Until setCallback has run, timeouts and notifications are skipped.
 */
package com.evrotro.app;

import android.annotation.SuppressLint;

import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.util.ByteUtils;
import com.evrotro.app.util.Logger;
import com.evrotro.app.util.UpgradeFile;

import java.util.Arrays;

@SuppressLint("NewApi")
public class UpgradeController implements TimeoutHandler.TimeoutListener {
    public static int getState() {
        return state;
    }

    public static void setState(int state) {
        UpgradeController.state = state;
    }

    /**
     * Posts to the main thread through the TimeoutHandler's Handler, and does nothing until
     * setCallback has created the handler and set the callback.
     */
    private static void notifyProgress(final int progress) {
        if (timeoutHandler != null && callback != null) {
            timeoutHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(progress);
                }
            });
        }
    }

    /**
     * The message is captured at call time, so later writes to statusMessage do not change what
     * the callback receives.
     */
    private static void notifyMessage(final int state, final String message) {
        if (timeoutHandler != null && callback != null) {
            timeoutHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMessage(state, message);
                }
            });
        }
    }

    /**
     * Sequence number for the next data frame. seekToBlock sets it to the starting block, and
     * prepareDataFrame increments it after each use.
     */
    private static int sequenceNumber = 1;
    /**
     * State 3 is reached both after an accepted end reply and when the enquiry shows the device
     * should not be upgraded, so on its own it does not mean the file was sent.
     */
    private static int state = 0;
    /**
     * Counts retries in states 0 and 1 and is shared by bad replies and timeouts. Starting from 0,
     * the fourth failure in a row (with the count already at 3) moves to state 6. A valid device
     * id or enquiry reply resets it to 0.
     */
    private static int retryCount = 0;

    /**
     * Text of the latest parse, file or timeout result; each step overwrites it.
     */
    public static String statusMessage = "";

    private static TimeoutHandler timeoutHandler = null;
    private static long timeoutMillis = 0;

    static private UpgradeCallback callback = null;
    /**
     * Instance registered with the TimeoutHandler; its onTimeout forwards to the static
     * onResponseTimeout.
     */
    private static UpgradeController listener = null;

    /**
     * The length is recorded even without a handler, but a timer is armed only once setCallback
     * has created the TimeoutHandler; scheduleDelay replaces any timer already running.
     */
    public static void startTimeout(long length) {
        timeoutMillis = length;
        if (timeoutHandler != null) {
            timeoutHandler.scheduleDelay(timeoutMillis, listener);
        }
        Logger.writeToFile("UPG", "startTimeout:" + timeoutMillis  + "," + (timeoutHandler != null));
    }

    public static void stopTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.cancel();
        }
    }

    /**
     * Runs on the timeout executor thread, not the main thread. States 0 and 1 stay put while
     * retries remain so the caller's next() resends; after three retries, and in states 2, 4 and 5
     * at once, the upgrade fails. It holds the class lock, as onFrame does, so a reply and a
     * timeout are handled one after the other.
     */
    public static synchronized void onResponseTimeout() {
        switch(state) {
            case 0: // qry dev id
                statusMessage = "devid reply: timeout";
                if (retryCount < 3) {
                    retryCount++;
                } else {
                    setState(6); // fail
                }
                notifyMessage(getState(), statusMessage);
                break;

            case 1: // enquiry
                statusMessage = "iap enq reply: timeout";
                if (retryCount < 3) {
                    retryCount++;
                } else {
                    setState(6); // fail
                }
                notifyMessage(getState(), statusMessage);
                break;

            case 2: // start
                statusMessage = "iap start reply: timeout";
                setState(6); // fail
                notifyMessage(getState(), statusMessage);
                break;

            case 4: // data
                statusMessage = "iap data reply: timeout";
                setState(6); // fail
                notifyMessage(getState(), statusMessage);
                break;

            case 5: // end
                statusMessage = "iap end reply: timeout";
                setState(6); // fail
                notifyMessage(getState(), statusMessage);
                break;
        }
    }

    /**
     * The TimeoutHandler is created only once, so its executor and main-thread Handler are reused,
     * while the listener and callback are replaced on each call.
     */
    public static void setCallback(UpgradeCallback cb) {
        Logger.writeToFile("UPG", "setCallback:");
        listener = new UpgradeController();
        callback = cb;
        if (timeoutHandler == null) {
            timeoutHandler = new TimeoutHandler();
        }
    }

    public interface UpgradeCallback {
        void onProgress(int progress);
        void onMessage(int state, String message);
    }

    @Override
    public void onTimeout() {
        onResponseTimeout();
    }

    /**
     * Copies all of src into dst starting at ofs; System.arraycopy throws if it does not fit.
     */
    static public void copyBytes(byte[] dst, int ofs, byte[] src) {
        System.arraycopy(src, 0, dst, ofs, src.length);
    }

    /**
     * Compares the byte as unsigned, so a frame byte 0xf5 (-11 as a signed byte) matches 245.
     */
    static public boolean matchesByte(byte b, int val) {
        return (b & 0xff) == val;
    }

    /**
     * Frame layout shared by the builders: 0xf5, a code byte, byte 2 holding the frame length
     * minus 4, the payload, then a FrameChecksum byte computed while the last byte is still 0.
     * Block size and count go big-endian in two bytes each, and only the low byte of the delay is
     * sent: blockSize 512 gives 0x02 0x00, and delay 300 gives 0x2c.
     */
    static public byte[] buildStartFrame(int blockSize, int blockCount, int delay) {
        byte[] frame = new byte[10];
        frame[0] = (byte) 0xf5;
        frame[1] = (byte) 0xa6;
        frame[2] = (byte) (frame.length - 4);
        frame[3] = (byte) 0xaa;
        frame[4] = (byte)((blockSize >> 8) & 0xff);
        frame[5] = (byte)(blockSize & 0xff);
        frame[6] = (byte)((blockCount >> 8) & 0xff);
        frame[7] = (byte)(blockCount & 0xff);
        frame[8] = (byte)(delay & 0xff);
        frame[frame.length - 1] = FrameChecksum.checksum(frame);
        return frame;
    }

    /**
     * Data frame awaiting its reply: when it is non-null, next() resends it, and when it is null,
     * next() reads a new block. The builders' local frame variables shadow it.
     */
    static private byte[] frame = null;
    
    /**
     * Data frames have no length byte. They hold 0xf5 0xa7, the sequence number and its complement
     * (sno 3 gives 0x03 0xfc), 1024 payload bytes, a big-endian two-byte block checksum over the
     * payload, and the frame checksum, 1031 bytes in all. data may not exceed 1024 bytes. Shorter
     * data is padded with 0xff, so 300 bytes fill indices 4 to 303 and the padding covers 304 to
     * 1027.
     */
    static public byte[] buildDataFrame(int sno, byte[] data) {
        byte[] frame = new byte[1024 + 7];
        int cs;
        frame[0] = (byte) 0xf5;
        frame[1] = (byte) 0xa7;
        frame[2] = (byte)(sno & 0xff);
        frame[3] = (byte)((~sno) & 0xff);
        copyBytes(frame, 4, data);
        if (data.length < 1024) {
            Arrays.fill(frame, 4 + data.length, frame.length - 3, (byte)0xff);
        }
        cs = (int) FrameChecksum.blockChecksum(frame, 4, 1024);
        frame[frame.length - 3] = (byte)((cs >> 8) & 0xff);
        frame[frame.length - 2] = (byte)(cs & 0xff);
        frame[frame.length - 1] = FrameChecksum.checksum(frame);
        return frame;
    }

    /**
     * The enquiry, end and device id requests are 5-byte frames with one payload byte, so byte 2
     * is 1.
     */
    static public byte[] buildEnqRequest() {
        byte[] frame = new byte[5];
        frame[0] = (byte) 0xf5;
        frame[1] = (byte) 0xa6;
        frame[2] = (byte) (frame.length - 4);
        frame[3] = 0x00;
        frame[frame.length - 1] = FrameChecksum.checksum(frame);
        return frame;
    }

    static public byte[] buildEndRequest() {
        byte[] frame = new byte[5];
        frame[0] = (byte) 0xf5;
        frame[1] = (byte) 0xa6;
        frame[2] = (byte) (frame.length - 4);
        frame[3] = (byte) 0xbb;
        frame[frame.length - 1] = FrameChecksum.checksum(frame);
        return frame;
    }

    static public byte[] buildDevIdRequest() {
        byte[] frame = new byte[5];
        frame[0] = (byte) 0xf5;
        frame[1] = (byte) 0xa5;
        frame[2] = (byte) (frame.length - 4);
        frame[3] = (byte) 0xcc;
        frame[frame.length - 1] = FrameChecksum.checksum(frame);
        return frame;
    }

    /**
     * Returns canned reply frames. Argument 3 gives a 0xab reply in the form parseStartReply and
     * parseDataReply accept, 1 gives a 15-byte 0xa5 frame in parseDevIdReply's layout, and 2 gives
     * a 14-byte frame in parseEnqReply's layout; any other argument gives null.
     */
    static public byte[] buildTestReply(int state) {
        byte[] frame = null;
        switch (state) {
            case 3:
                frame = new byte[5];
                frame[0] = (byte) 0xf5;
                frame[1] = (byte) 0xa6;
                frame[2] = (byte) (frame.length - 4);
                frame[3] = (byte) 0xab;
                frame[frame.length - 1] = FrameChecksum.checksum(frame);
                break;

            case 1:
                frame = new byte[15];
                frame[0] = (byte) 0xf5;
                frame[1] = (byte) 0xa5;
                frame[2] = (byte) (frame.length - 4);
                frame[3] = (byte) 0x01;
                frame[4] = (byte) 0x02;
                frame[5] = (byte) 0x03;
                frame[6] = (byte) 0x04;
                frame[7] = (byte) 0x05;
                frame[8] = (byte) 0x06;
                frame[9] = '1';
                frame[10] = '2';
                frame[11] = '3';
                frame[12] = '4';
                frame[13] = '5';
                frame[frame.length - 1] = FrameChecksum.checksum(frame);
                break;

            // Parsed by parseEnqReply, this gives version 01/02/03 04.05, idle true, firmware
            // false, recover sequence 1, upgradable true and battery level 11, which passes
            // onFrame's acceptance test.
            case 2:
                frame = new byte[14];
                frame[0] = (byte) 0xf5;
                frame[1] = (byte) 0xa6;
                frame[2] = (byte) (frame.length - 4);
                frame[3] = (byte) 0x01;
                frame[4] = (byte) 0x02;
                frame[5] = (byte) 0x03;
                frame[6] = (byte) 0x04;
                frame[7] = (byte) 0x05;
                frame[8] = (byte) 0x00;
                frame[9] = (byte) 0x01;
                frame[10] = (byte) 0x01;
                frame[11] = (byte) 0x01;
                frame[12] = (byte) 0x0b;
                frame[frame.length - 1] = FrameChecksum.checksum(frame);
                break;

            default:
                break;
        }
        return frame;
    }


    static public class DevIdReply {
        String deviceId;
        String deviceType;
    }

    /**
     * Decoded from a 14-byte enquiry reply; onFrame uses these values to decide whether to start
     * and from which block.
     */
    static public class EnqReply {
        String version;
        Boolean idle;
        Boolean firmware;
        int recoverSeqno;
        Boolean upgradable;
        int batteryLevel;
    }

    /**
     * Latest parse results; a reply that fails validation sets them to null.
     */
    public static DevIdReply devIdReply = null;
    public static EnqReply enqReply = null;

    /**
     * Checks the tag, code 0xa5, the length byte and the checksum in that order; on failure it
     * returns null, and statusMessage names the first check that failed. deviceType joins
     * byteToHex of each byte from index 9 up to, but not including, the checksum, so a 15-byte
     * reply gives indices 9 to 13.
     */
    static public DevIdReply parseDevIdReply(byte[] reply) {
        DevIdReply data = null;
        if (matchesByte(reply[0], 0xf5)
                && matchesByte(reply[1], 0xa5)
                && matchesByte(reply[2], reply.length - 4)
                && reply[reply.length - 1] == FrameChecksum.checksum(reply)) {

            data = new DevIdReply();
            data.deviceId = ByteUtils.bytesToHexRange(reply, 3, 6);

            data.deviceType = "";
            for (int i = 0; i < reply.length - 10; i++) {
                data.deviceType += ByteUtils.byteToHex(reply[9 + i]);
            }
            statusMessage = "devid reply: id=" + data.deviceId + ", type=" + data.deviceType;

        } else {
            if (!matchesByte(reply[0], 0xf5))
                statusMessage = "devid reply: bad frame header tag: 0x" + ByteUtils.byteToHex(reply[0]);

            else if (!matchesByte(reply[1], 0xa5))
                statusMessage = "devid reply: bad frame header code: 0x" + ByteUtils.byteToHex(reply[1]);

            else if (!matchesByte(reply[2], reply.length - 4))
                statusMessage = "devid reply: bad frame length: " + reply[2] + ", expecting: " + (reply.length - 4);

            else
                statusMessage = "devid reply: bad frame cs: 0x" + ByteUtils.byteToHex(reply[reply.length - 1]) + ", expecting: 0x" + ByteUtils.byteToHex(FrameChecksum.checksum(reply));
        }
        return data;
    }

    /**
     * Unlike the other parsers, this one also requires exactly 14 bytes. Bytes 3 to 7 become the
     * version through toDecimalPair. idle is true when byte 8 is 0, firmware is true when byte 9
     * is 0, and upgradable is true when byte 11 is 1; bytes 10 and 12 are read unsigned.
     */
    static public EnqReply parseEnqReply(byte[] reply) {
        EnqReply data = null;
        if (matchesByte(reply[0], 0xf5)
            && matchesByte(reply[1], 0xa6)
            && reply.length == 14
            && matchesByte(reply[2], reply.length - 4)
            && reply[reply.length - 1] == FrameChecksum.checksum(reply)) {

            data = new EnqReply();
            data.version = toDecimalPair(reply[3]) + "/"
                    + toDecimalPair(reply[4]) + "/"
                    + toDecimalPair(reply[5]) + " "
                    + toDecimalPair(reply[6]) + "." + toDecimalPair(reply[7]);
            data.idle = matchesByte(reply[8], 0x00);
            data.firmware = matchesByte(reply[9], 0x00);
            data.recoverSeqno = reply[10] & 0xff;
            data.upgradable = matchesByte(reply[11], 0x01);
            data.batteryLevel = reply[12] & 0xff;
            statusMessage = "iap enq reply: version="
                            + data.version
                            + ", idle=" + data.idle
                            + ", firmware=" + data.firmware
                            + ", recover_seqno=" + data.recoverSeqno
                            + ", upgradable=" + data.upgradable
                            + ", battery_level=" + data.batteryLevel;
        } else {
            if (!matchesByte(reply[0], 0xf5))
                statusMessage = "iap enq reply: bad frame header tag: 0x" + ByteUtils.byteToHex(reply[0]);

            else if (!matchesByte(reply[1], 0xa6))
                statusMessage = "iap enq reply: bad frame header code: 0x" + ByteUtils.byteToHex(reply[1]);

            else if (reply.length != 14 || !matchesByte(reply[2], reply.length - 4))
                statusMessage = "iap enq reply: bad frame length: " + reply[2] + ", expecting: " + (reply.length - 4);

            else
                statusMessage = "iap enq reply: bad frame cs: 0x" + ByteUtils.byteToHex(reply[reply.length - 1]) + ", expecting: 0x" + ByteUtils.byteToHex(FrameChecksum.checksum(reply));
        }
        return data;
    }

    /**
     * A well-formed frame whose state code is not 0xab still returns false, and statusMessage
     * shows the code.
     */
    static public Boolean parseStartReply(byte[] reply) {
        Boolean ok = false;
        if (matchesByte(reply[0], 0xf5)
            && matchesByte(reply[1], 0xa6)
            && matchesByte(reply[2], reply.length - 4)
            && reply[reply.length - 1] == FrameChecksum.checksum(reply)) {
            statusMessage = "iap start reply: state code: 0x" + ByteUtils.byteToHex(reply[3]);
            ok = matchesByte(reply[3], 0xab);
        } else {
            if (!matchesByte(reply[0], 0xf5))
                statusMessage = "iap start reply: bad frame header tag: 0x" + ByteUtils.byteToHex(reply[0]);

            else if (!matchesByte(reply[1], 0xa6))
                statusMessage = "iap start reply: bad frame header code: 0x" + ByteUtils.byteToHex(reply[1]);

            else if (!matchesByte(reply[2], reply.length - 4))
                statusMessage = "iap start reply: bad frame length: " + reply[2] + ", expecting: " + (reply.length - 4);

            else
                statusMessage = "iap start reply: bad frame cs: 0x" + ByteUtils.byteToHex(reply[reply.length - 1]) + ", expecting: 0x" + ByteUtils.byteToHex(FrameChecksum.checksum(reply));
        }
        return ok;
    }


    /**
     * Returns the unsigned state code, or 0 for a malformed frame; onFrame treats anything but
     * 0xbe as failure.
     */
    static public int parseEndReply(byte[] reply) {
        int status = 0;
        if (matchesByte(reply[0], 0xf5)
            && matchesByte(reply[1], 0xa6)
            && matchesByte(reply[2], reply.length - 4)
            && reply[reply.length - 1] == FrameChecksum.checksum(reply)) {
            statusMessage = "iap end reply: state code: 0x" + ByteUtils.byteToHex(reply[3]);
            status = reply[3] & 0xff;
        } else {
            if (!matchesByte(reply[0], 0xf5))
                statusMessage = "iap end reply: bad frame header tag: 0x" + ByteUtils.byteToHex(reply[0]);

            else if (!matchesByte(reply[1], 0xa6))
                statusMessage = "iap end reply: bad frame header code: 0x" + ByteUtils.byteToHex(reply[1]);

            else if (!matchesByte(reply[2], reply.length - 4))
                statusMessage = "iap end reply: bad frame length: " + reply[2] + ", expecting: " + (reply.length - 4);

            else
                statusMessage = "iap end reply: bad frame cs: 0x" + ByteUtils.byteToHex(reply[reply.length - 1]) + ", expecting: 0x" + ByteUtils.byteToHex(FrameChecksum.checksum(reply));
        }
        return status;
    }

    /**
     * Returns the unsigned state code, or 0 for a malformed frame; onFrame's data case handles
     * only 0xab and 0xad, so 0 fails the upgrade.
     */
    static public int parseDataReply(byte[] reply) {
        int status = 0;
        if (matchesByte(reply[0], 0xf5)
            && matchesByte(reply[1], 0xa6)
            && matchesByte(reply[2], reply.length - 4)
            && reply[reply.length - 1] == FrameChecksum.checksum(reply)) {
            statusMessage = "iap data reply: state code: 0x" + ByteUtils.byteToHex(reply[3]);
            status = reply[3] & 0xff;
        } else {
            if (!matchesByte(reply[0], 0xf5))
                statusMessage = "iap data reply: bad frame header tag: 0x" + ByteUtils.byteToHex(reply[0]);

            else if (!matchesByte(reply[1], 0xa6))
                statusMessage = "iap data reply: bad frame header code: 0x" + ByteUtils.byteToHex(reply[1]);

            else if (!matchesByte(reply[2], reply.length - 4))
                statusMessage = "iap data reply: bad frame length: " + reply[2] + ", expecting: " + (reply.length - 4);

            else
                statusMessage = "iap data reply: bad frame cs: 0x" + ByteUtils.byteToHex(reply[reply.length - 1])
                        + ", expecting: 0x" + ByteUtils.byteToHex(FrameChecksum.checksum(reply));
        }
        return status;
    }

    /**
     * Unsigned decimal padded to at least two digits: 5 gives "05", and 200 stays "200".
     */
    static private String toDecimalPair(byte b) {
        String s = Integer.toString(b & 0xff);
        if (s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    public static byte[] getFrame() {
        return frame;
    }

    /**
     * Stores the start-frame parameters and derives the data timeout in milliseconds using integer
     * division. For size 256, count 4 and ms 100: 1279 / 256 = 4, then 4 * 4 * 2 / 16 = 2, giving
     * 102. A size of 0 or less keeps the previous dataTimeout and avoids dividing by zero.
     */
    public static void configure(int size, int count, int ms) {
        Logger.writeToFile("UPG", "config:" + size + "," + count + "," + ms);
        blockSize = size;
        blocksPerWindow = count;
        windowDelay = ms;
        if (size > 0) {
            dataTimeout = ((size + 1024 - 1) / size) * blocksPerWindow * 2 / 16 + windowDelay;
        }
    }

    private static int blockSize;
    private static int blocksPerWindow;
    private static int windowDelay;
    private static int dataTimeout;

    /**
     * Post-increment, so this frame carries the current number and the next block gets one more.
     */
    public static void prepareDataFrame(byte[] data) {
        frame = buildDataFrame(sequenceNumber++, data);
    }

    private static long fileLength = 0;
    private static long fileOffset = 0;

    /**
     * Opens the update file and positions it at block sno. A length under 1024 fails, and so does
     * a negative length, which means the file could not be opened. An out-of-range sno restarts at
     * block 1, so a recover sequence of 0 sends from the start. A 2500-byte file has 3 blocks, and
     * sno 3 skips 2048 bytes. The file stays open for readNextBlock until closeUpgradeFile.
     */
    static public Boolean seekToBlock(int sno) {
        int bcount = 0;
        fileLength = UpgradeFile.openFirmware(AppPaths.evrotroUpdateFile);
        if (fileLength < 1024) {
            if (fileLength < 0) {
                statusMessage = "upgrade file: cannot open file: " + AppPaths.evrotroUpdateFile;
            } else {
                statusMessage = "upgrade file: length too short: " + fileLength;
            }
            return false;
        }
        bcount = (int)((fileLength + 1024 - 1) / 1024);
        if (sno < 1 || sno > bcount) {
            sno = 1;
        }
        fileOffset = (sno - 1) * 1024;

        if (fileOffset > 0) {
            long ofs = UpgradeFile.skipFirmware(fileOffset);
            if (ofs != fileOffset) {
                statusMessage = "upgrade file: skip failed: " + ofs + ", expecting: " + fileOffset;
                return false;
            }
        }
        sequenceNumber = sno;
        statusMessage = "upgrade file: length: " + fileLength + ", seq no:" + sequenceNumber + ", skip: " + fileOffset;
        return true;
    }

    /**
     * Clears the pending frame first, so after any failure getFrame returns null. The offset
     * advances by the bytes returned: a 2500-byte file gives blocks ending at 1024, 2048 and 2500,
     * and the last one, 452 bytes, is padded by buildDataFrame.
     */
    public static Boolean readNextBlock() {
        clearFrame();
        if (fileLength < 1024) {
            statusMessage = "upgrade file: length too short: " + fileLength;
            return false;
        }
        if (fileOffset >= fileLength) {
            statusMessage = "upgrade file: end of file: " + fileOffset;
            return false;
        }
        byte[] data = UpgradeFile.readFirmware(1024);
        if (data != null) {
            fileOffset += data.length;
            prepareDataFrame(data);
            statusMessage = "upgrade file: read data: " + data.length;
            return true;
        }
        statusMessage = "upgrade file: read error";
        return false;
    }

    /**
     * Percentage of the file read so far, less s bytes; the calls in onFrame pass 0. With 2048 of
     * 2500 bytes read it returns 81.
     */
    public static int progressPercent(int s) {
        if (fileLength > 0) {
            return (int)((fileOffset - s) * 100 / fileLength);
        }
        return 0;
    }

    public static void closeUpgradeFile() {
        UpgradeFile.closeFirmware();
        fileLength = 0;
        fileOffset = 0;
    }

    public static void clearFrame() {
        frame = null;
    }

    /**
     * Cancels any pending timeout, closes the file and drops the pending frame. The callback, the
     * configure values and the last parsed replies are kept.
     */
    public static void reset() {
        Logger.writeToFile("UPG", "reset");
        setState(0);
        retryCount = 0;
        statusMessage = "";
        sequenceNumber = 1;
        stopTimeout();
        closeUpgradeFile();
        clearFrame();
    }

    /**
     * Arms the timeout before building the frame. It returns null in states 3 and 6, and when a
     * data read fails.
     */
    static public byte[] next() {
        byte[] ret = null;
        switch(state) {
            case 0: // request device id
                startTimeout(5000);
                ret = buildDevIdRequest();
                break;

            case 1: // request enq reply
                startTimeout(5000);
                ret = buildEnqRequest();
                break;

            case 2: // send start request
                startTimeout(5000);
                ret = buildStartFrame(blockSize, blocksPerWindow, windowDelay);
                break;

            case 4: // send data: retry or next
                startTimeout(dataTimeout);
                // A frame still held is resent unchanged (onFrame keeps it after a 0xad reply);
                // otherwise the next block is read, and a failed read moves to state 6 and returns
                // null.
                if (getFrame() != null) {
                    ret = getFrame(); // retry
                } else {
                    if (!readNextBlock()) {
                        setState(6);
                    }
                    notifyMessage(getState(), statusMessage);
                    ret = getFrame();
                }
                break;

            case 5: // send end
                startTimeout(5000);
                ret = buildEndRequest();
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * Each handled state stops the timeout first; frames arriving in states 3 and 6 are ignored.
     */
    public static synchronized void onFrame(byte[] reply) {

        switch(state) {
            case 0: // DevId
                stopTimeout();
                devIdReply = parseDevIdReply(reply);
                if (devIdReply != null) {
                    setState(1);
                    retryCount = 0;
                } else {
                    // retry
                    if (retryCount < 3) {
                        retryCount++;
                    } else {
                        setState(6); // fail
                    }
                }
                notifyMessage(getState(), statusMessage);
                break;

            case 1: // Enquiry
                stopTimeout();
                enqReply = parseEnqReply(reply);
                if (enqReply != null) {
                    // Because && binds tighter than ||, this accepts a reply with firmware false,
                    // or one with idle and upgradable both true, and in either case only when the
                    // battery level is at least 10. Otherwise state 3 stops without sending
                    // anything.
                    if ((!enqReply.firmware || enqReply.idle && enqReply.upgradable) && enqReply.batteryLevel >= 10) {
                        // seekToBlock overwrites statusMessage, so the enquiry text is saved here
                        // and joined with the file result on a new line.
                        String enqMessage = statusMessage;
                        if (seekToBlock(enqReply.recoverSeqno)) {
                            setState(2);
                            notifyProgress(progressPercent(0));
                        } else {
                            setState(6);
                        }
                        statusMessage = enqMessage + "\r\n" + statusMessage;
                    } else {
                        setState(3);
                    }
                    retryCount = 0;

                } else {
                    // retry
                    if (retryCount < 3) {
                        retryCount++;
                    } else {
                        setState(6); // fail
                    }
                }
                notifyMessage(getState(), statusMessage);
                break;

            case 2: // Start
                stopTimeout();
                if (parseStartReply(reply)) {
                    setState(4);

                } else {
                    setState(6); // fail
                }
                notifyMessage(getState(), statusMessage);
                break;

            case 4: // Data
                stopTimeout();
                int stat = parseDataReply(reply);
                switch (stat) {
                    // Drops the frame so next() reads a new block, and moves to the end request
                    // once the whole file has been read.
                    case 0xab:
                        clearFrame();
                        notifyProgress(progressPercent(0));
                        if (fileOffset >= fileLength) {
                            setState(5);
                        }
                        break;

                    // Keeps the frame, so next() resends the same block with the same sequence
                    // number.
                    case 0xad:
                        // retry
                        break;

                    default:
                        setState(6); // fail
                        break;
                }

                notifyMessage(getState(), statusMessage);
                break;

            case 5: // End
                stopTimeout();
                stat = parseEndReply(reply);
                if (stat == 0xbe) {
                    setState(3);
                } else {
                    setState(6); // fail
                }
                notifyMessage(getState(), statusMessage);
                break;

            default:
                break;

        }
    }


}
