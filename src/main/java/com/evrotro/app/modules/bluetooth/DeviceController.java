/*
 * Runs a firmware upgrade over a Bluetooth text and byte link as a process-wide singleton wrapped
 * around one DeviceCommand. Incoming bytes go to handleReceivedData, which lets DeviceCommand
 * advance the shared state, announces when firmware is needed and forwards each pending XMODEM
 * frame. Text lines go to handleResponse, which answers factory-mode lines with an upgrade command
 * and routes checksum replies into a range search. startUpgrade begins by repeating a factory
 * command, and sendFileAsync loads the image on a background executor and arms the transfer. All
 * outgoing data leaves through forwardData to the registered DeviceListener, whose onResult and
 * onProgress callbacks are posted to the main thread.
 */
package com.evrotro.app.modules.bluetooth;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.evrotro.app.core.ExecutorHolder;
import com.evrotro.app.util.ByteUtils;
import com.evrotro.app.util.Logger;
import com.evrotro.app.modules.firmware.update.FirmwareDownloader;
import com.evrotro.app.ui.main.activity.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceController implements DeviceCommand.ProgressListener {

    protected static final String TAG = "SW->" + DeviceController.class.getSimpleName();
    protected static DeviceController instance;
    protected ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Static, so the DeviceCommand and the listener are shared process-wide, and each setListener
     * call replaces the previous listener.
     */
    private static DeviceCommand device;
    private static DeviceListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Passed to DeviceListener.onProgress when the device asks for firmware.
     */
    public static int dfuImageSize = 0;

    /**
     * Half-open word range [rangeStart, rangeEnd) that the checksum search still has to check. The
     * search ends when the range becomes empty.
     */
    private int rangeStart;
    private int rangeEnd;
    private boolean isCsMode;
    private int csSequence;
    /**
     * Checksum replies are handled only while this is above zero. It is set to zero when the
     * search ends.
     */
    private int csRetryCount;

    public interface DeviceListener {
        void onResult(int result);

        void onProgress(int percent);

        void onData(byte[] data);
    }


    /**
     * Building DeviceCommand here starts its timeout handler on the thread that first calls
     * getInstance, so that thread needs a Looper.
     */
    private DeviceController() {
        device = new DeviceCommand();
        device.setProgressListener(this);
    }

    public static synchronized DeviceController getInstance() {
        if (instance == null) {
            instance = new DeviceController();
        }
        return instance;
    }

    /**
     * Percent values and the DeviceCommand result codes 200 and 201 all arrive here and go to the
     * listener's onResult, not to its onProgress.
     */
    @Override
    public void onProgress(int percent) {
        notifyResult(percent);
    }


    protected final void loadDfuFileFromStart(String path) {
        this.loadDfuFile(0, path);
    }

    /**
     * Reads the file from startOffset into the shared image buffer, then arms the transfer. The
     * stream is closed after the last read. A file over 2 GB, or an offset past the end, gives a
     * bad array size.
     */
    protected final void loadDfuFile(int startOffset, String path) {
        int len = 0;
        try {
            File file = new File(path);
            FileInputStream fIn = new FileInputStream(file);
            int totalLength = (int) file.length();
            totalLength -= startOffset;
            device.dfuImage = new byte[totalLength];

            byte[] buffer = new byte[1024];
            // Bytes from the offset onward are copied in reads of up to 1024 bytes. len ends as
            // the number of bytes actually read, and that count becomes the image length.
            fIn.skip(startOffset);
            int readLen = 0;
            while ((readLen = fIn.read(buffer)) != -1) {
                System.arraycopy(buffer, 0, device.dfuImage, len, readLen);
                len += readLen;
            }
            fIn.close();

            device.dfuImageLength = len;
            Logger.writeToFile(TAG, "DfuLength:" + len);
            // Arms the transfer only if the state is already the download-image state.
            device.startDfuTransfer();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setListener(DeviceListener listener) {
        DeviceController.listener = listener;
    }

    public final void postToMainThread(Runnable runnable) {
        this.mainHandler.post(runnable);
    }


    /**
     * Returns true only while upload progress is under way, so a caller can tell upgrade traffic
     * from other data. An empty array returns false before DeviceCommand sees it.
     */
    public boolean handleReceivedData(byte[] data) {
        if (data.length <= 0) {
            return false;
        }
        device.handleIncomingData(data, data.length);

        // Moves on to the download state so that a later loadDfuFile can arm the transfer, and
        // tells the listener the expected image size.
        if (device.state == DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_NEED_FIRMWARE) {
            Logger.writeToFile(TAG, "Need Download Firmware.");
            device.state = DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_DOWNLOAD_IMAGE;
            notifyProgress(dfuImageSize);
        }

        if (device.state == DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_PROGRESS) {
            // The frame is handed over and then cleared, so it goes out once per reply. A reply
            // that yields no frame is only logged.
            if (device.pendingLength > 0) {
                sendBytesAsync(device.pendingData);
                device.pendingLength = 0;
                device.pendingData = null;
            } else {
                Logger.writeToFile(TAG, "Need Download Firmware 2.");
            }
            return true;
        }

        return false;
    }

    public void resetDevice() {
        device.resetUpgrade();
    }

    /**
     * The posted Runnable captures result. Nothing is posted when no listener is set.
     */
    protected void notifyResult(int result) {
        if (listener != null) {
            postToMainThread(new Runnable() {

                @Override
                public void run() {
                    DeviceController.listener.onResult(result);
                }
            });
        }
    }

    /**
     * Resets the transfer before loading. With a valid cache, the file is read from
     * HomeActivity.secondaryCount when FirmwareDownloader.pkgReady is set and from
     * HomeActivity.stockwareCount otherwise; without a valid cache it is read from byte 0.
     */
    public void sendFileAsync(String path) {
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... params) {
                device.resetUpgrade();
                if (FirmwareDownloader.dfuCacheValid) {
                    DeviceController.this.loadDfuFile(FirmwareDownloader.pkgReady ? HomeActivity.secondaryCount : HomeActivity.stockwareCount, path);
                } else {
                    DeviceController.this.loadDfuFileFromStart(path);
                }
                return null;
            }

        }.executeOnExecutor(ExecutorHolder.getInstance().getExecutor());
    }


    public void forwardData(byte[] data) {
        if (listener != null) {
            listener.onData(data);
        }
    }

    /**
     * Does nothing unless the state is ready. The loop sends the factory command up to ten times
     * and stops as soon as a reply moves the state off upgrade preparation; with 5-second waits
     * that takes at most about 50 seconds. The task runs on this instance's single-thread
     * executor, so tasks from repeated calls run one after another.
     */
    public void startUpgrade() {
        if (device.state == DeviceCommand.DeviceState.DEVICE_STATE_READY) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    device.state = DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_PREPARE;
                    for (int i = 0; i < 10; ++i) {
                        DeviceController.this.forwardData("factory\r\n".getBytes());
                        // Type 8 devices and type 1 devices with hardware 8 are polled every
                        // second, and all others every five seconds.
                        if(DeviceCommand.isTypeEight()||DeviceCommand.isTypeOneHardwareEight()){
                            sleepMillis(1000);
                        }else {
                            sleepMillis(5000);
                        }

                        if (device.state != DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_PREPARE) {
                            break;
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(this.executor);
        }
    }

    protected void notifyProgress(int progress) {
        if (listener != null) {
            postToMainThread(new Runnable() {

                @Override
                public void run() {
                    DeviceController.listener.onProgress(progress);
                }
            });
        }
    }

    /**
     * Narrows a mismatching range by halving it. The hex reply fields are the start at 7–9, the
     * count at 10–12 and the device checksum at 13–16, and the checksum is compared with what
     * FirmwareDownloader.readWordRange gives for the same range. Example with range [0,16): a
     * whole-range mismatch asks for [0,8), and if that matches, rangeStart becomes 8 and [8,16) is
     * requested. A mismatch there asks for [8,12), and so on, until a one-word mismatch empties
     * the range at that word and ends the search.
     */
    public void handleCsReply(String reply) {
        int r = validateCsReply(reply);
        Logger.writeToFile(TAG, "csreply: " + reply + ",r=" + r);
        // A non-zero code from validateCsReply drops the reply and leaves the range unchanged.
        if (r == 0) {
            // no syntax error
            int rp = BluetoothPidCodec.parseIntRadix(reply.substring(7, 10), 16);
            int rl = BluetoothPidCodec.parseIntRadix(reply.substring(10, 13), 16);
            int cs = BluetoothPidCodec.parseIntRadix(reply.substring(13, 17), 16);
            int ls = FirmwareDownloader.readWordRange(rp, rp + rl);
            boolean match = (cs == ls);
            Logger.writeToFile(TAG, "start: " + rp + " count: " + rl + " match: " + match);
            // The reply covers the whole remaining range.
            if (rp == rangeStart && (rp + rl) == rangeEnd) {
                if (match) {
                    rangeStart = rangeEnd;
                    Logger.writeToFile(TAG, "whole section: whole section match: rp=" + rangeStart);
                } else if (rl > 1) {
                    int half = rl / 2;
                    sendCsCommand(rangeStart, half);
                    Logger.writeToFile(TAG, "whole section: search 1st half: start=" + rangeStart + ",count=" + half);
                    return;
                } else {
                    rangeEnd = rangeStart;
                    Logger.writeToFile(TAG, "whole section: rp=" + rangeStart);
                }
            } else if (rp == rangeStart) {
                if (match) {
                    rangeStart += rl;
                    Logger.writeToFile(TAG, "1st half section: whole section match: rp=" + rangeStart);
                } else if (rl > 1) {
                    int half = rl / 2;
                    rangeEnd = rangeStart + rl;
                    sendCsCommand(rangeStart, half);
                    Logger.writeToFile(TAG, "1st half section: search 1st half: start=" + rangeStart + ",count=" + half);
                    return;
                } else {
                    rangeEnd = rangeStart;
                    Logger.writeToFile(TAG, "1st half section: rp=" + rangeStart);
                }
            } else if (match) {
                rangeStart = rangeEnd;
                Logger.writeToFile(TAG, "2nd half section: whole section match: rp=" + rangeStart);
            } else if (rl > 1) {
                int half = rl / 2;
                rangeStart = rp;
                sendCsCommand(rangeStart, half);
                Logger.writeToFile(TAG, "2nd half section: search 1st half: start=" + rangeStart + ",count=" + half);
                return;
            } else {
                rangeEnd = rp;
                rangeStart = rp;
                Logger.writeToFile(TAG, "2nd half section: rp=" + rangeStart);
            }
            // A non-empty range means part of it still needs checking, and an empty one ends the
            // search.
            if (rangeEnd > rangeStart) {
                sendCsCommand(rangeStart, rangeEnd - rangeStart);
            } else {
                csRetryCount = 0;
            }
        }
    }

    /**
     * Return codes: 1 is too short (under 18 characters), 2 is no "cs" prefix, 4 is a mode letter
     * that does not match isCsMode, 3 is the wrong sequence, 5 is a bad check digit, and 0 is
     * valid. The check digit at position 17 must equal the low four bits of the sum of the
     * checksum's four hex digits: 0x1234 gives 1+2+3+4 = 10, so 'A'.
     */
    private int validateCsReply(String reply) {
        if (reply.length() < 0x12) {
            return 1;
        }
        // "cs" prefix missing
        if (!reply.substring(0, 2).toLowerCase().equals("cs")) {
            return 2;
        }
        // Rx mode flag missing
        else if (!((reply.substring(2, 3).toLowerCase().equals("m") && this.isCsMode) || (reply.substring(2, 3).toLowerCase().equals("s") && this.isCsMode == false))) {
            return 4;
        }
        // Rx sequence mismatch
        else if (BluetoothPidCodec.parseIntRadix(reply.substring(4, 7), 16) != this.csSequence) {
            return 3;
        } else {
            int cs1 = BluetoothPidCodec.parseIntRadix(reply.substring(13, 17), 16);
            int cs2 = BluetoothPidCodec.parseIntRadix(reply.substring(17, 18), 16);
            return (cs2 == ((((cs1 >> 12) + cs1 + (cs1 >> 4)) + (cs1 >> 8)) & 0xF) ? 0 : 5);
        }
    }

    /**
     * Sequence, start and count are each written by ByteUtils.intToHex with width 3, matching the
     * three-character fields that validateCsReply and handleCsReply read back.
     */
    private void sendCsCommand(int start, int count) {
        String command;
        if (this.isCsMode) {
            command = "CS" + "M" + " ";
        } else {
            command = "CS" + "S" + " ";
        }

        command += ByteUtils.intToHex(this.csSequence, 3);
        command += ByteUtils.intToHex(start, 3);
        command += ByteUtils.intToHex(count, 3);
        command += "\r\n";
        sendCommand(command);
        Logger.writeToFile(TAG, "cscmd: " + command);
    }

    /**
     * Sends on the shared executor from ExecutorHolder rather than on this class's own
     * single-thread executor.
     */
    protected void sendBytesAsync(final byte[] data) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DeviceController.this.forwardData(data);
                return null;
            }

        }.executeOnExecutor(ExecutorHolder.getInstance().getExecutor());
    }


    /**
     * Returns true when the line was consumed here. During version reading or upgrade preparation,
     * a reply with the fixed seven-character prefix turns straight into a firmware request.
     */
    public boolean handleResponse(String data) {
        boolean isResponse = true;
        boolean isUpdateReply = false;
        if (device.state == DeviceCommand.DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION || device.state == DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_PREPARE) {
            isUpdateReply = data.length() > 6 && data.charAt(0) == 'X' && data.charAt(1) == 'M' && data.charAt(2) == ':' && data.charAt(3) == ' ' && data.charAt(4) == 'S' && data.charAt(5) == 'O' && data.charAt(6) == 'H';
        }

        if (isUpdateReply) {
            device.state = DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_NEED_FIRMWARE;
        } else {
            if (BluetoothPidCodec.isFactoryModeLine(data)) {
                Logger.writeToFile(TAG, "factory:device state:" + device.state);
                if (device.state == DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_PREPARE) {
                    // Type 8 devices and type 1 devices with hardware 8 get a different upgrade
                    // command from all others.
                    if (DeviceCommand.isTypeEight()||DeviceCommand.isTypeOneHardwareEight()) {
                        this.sendCommand("at+upgrade 2576\r\n");
                    } else {
                        this.sendCommand("upgrade\r\n");
                    }
                    return isResponse;
                }
            }
            // Only lines that start with "cs", a mode letter and a space go to the checksum
            // search, and only while the search is active.
            if (this.csRetryCount > 0 && data.toLowerCase().charAt(0) == 'c' && data.toLowerCase().charAt(1) == 's' && (data.toLowerCase().charAt(2) == 'm' || data.toLowerCase().charAt(2) == 's') && data.charAt(3) == ' ') {
                this.handleCsReply(data);
            } else {
                isResponse = false;
            }
        }

        return isResponse;
    }

    public void sendCommand(String cmd) {
        this.forwardData(cmd.getBytes());
    }
}
