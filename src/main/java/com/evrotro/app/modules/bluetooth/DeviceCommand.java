/*
 * Tracks device identity and the upgrade state machine in static fields, and drives firmware
 * upload through a static XmodemTransfer. DeviceController creates one instance, passes each chunk
 * of received bytes to handleIncomingData, and forwards whatever frame ends up in pendingData.
 * Three consecutive 'C' bytes, received while the software version is being read or the upgrade is
 * being prepared, move the state to needing firmware. startDfuTransfer then arms the transfer, the
 * next incoming bytes start it, and each later reply goes to the transfer's handleAck. A
 * once-a-second handler tick ends the upgrade with RESULT_TIMEOUT when no reply resets the tick
 * counter for sixteen ticks.
 */
package com.evrotro.app.modules.bluetooth;

import android.os.Handler;
import android.os.Message;

import com.evrotro.app.util.Logger;

/**
 *
 * 设备命令
 *
 */


public class DeviceCommand {

    protected static final String TAG = "SW->" + DeviceCommand.class.getSimpleName();

    /**
     * Result codes reported through ProgressListener.onProgress, the same callback that carries
     * the percent values.
     */
    public static int RESULT_FINISHED = 200;
    public static int RESULT_TIMEOUT = 201;

    /**
     * Shared by every instance, and each constructor call replaces it, so the most recently
     * constructed DeviceCommand owns the transfer.
     */
    private static XmodemTransfer transfer = null;
    /**
     * Seconds since the last upgrade reply. TimeoutHandler counts them up, and handleUpgradeData
     * and handleIncomingData set them back to zero.
     */
    private static int upgradeTicks = 0;

    public static int hardwareVersion = 0;
    public static int deviceType = 0;
    public static int deviceSubType = 0;
    public static float firmwareVersion = 0;
    public static String firmwareVersionString = "0.0.0";
    public static int softwareVersionCode = 0;
    public static float softwareVersion = 0;
    public static String softwareVersionString = "0.0.0";

    /**
     * Global upgrade state that both this class and DeviceController read and write.
     */
    public static DeviceState state = DeviceState.DEVICE_STATE_DISCONNECTED;

    public static int getHardwareVersion() {
        return hardwareVersion;
    }

    private ProgressListener progressListener;

    /**
     * Next outgoing frame, set by handleUpgradeData. It can point at the transfer's reusable frame
     * buffer, so it must be sent before the next reply is handled.
     */
    public byte[] pendingData;
    public int pendingLength;

    public static enum DeviceState {
        DEVICE_STATE_DISCONNECTED, DEVICE_STATE_DISCOVERING_SERVICES, DEVICE_STATE_READING_HARDWARE_VERSION, DEVICE_STATE_READING_FIRMWARE_VERSION, DEVICE_STATE_READING_SOFTWARE_VERSION, DEVICE_STATE_READING_SPEEDMODE,
        DEVICE_STATE_READING_AUDIO, DEVICE_STATE_READING_LANID, DEVICE_STATE_READING_BRAND, DEVICE_STATE_READING_BATTERY, DEVICE_STATE_READING_AT_VERSION, DEVICE_STATE_READING_STOCKWARE_VERSION,
        DEVICE_STATE_READING_MEDIA_VERSION, DEVICE_STATE_READING_RP_APP, DEVICE_STATE_READING_RP_MEDIA, DEVICE_STATE_READING_PKS, DEVICE_STATE_UPGRADE_PREPARE, DEVICE_STATE_UPGRADE_NEED_FIRMWARE,
        DEVICE_STATE_UPGRADE_DOWNLOAD_IMAGE, DEVICE_STATE_UPGRADE_START, DEVICE_STATE_UPGRADE_PROGRESS, DEVICE_STATE_UPGRADE_FINISHED, DEVICE_STATE_READY,
    }

    public static int getDeviceType() {
        return deviceType;
    }

    public static int getDeviceSubType() {
        return deviceSubType;
    }

    public static boolean isTypeThree() {
        return deviceType == 3;
    }

    public static boolean isTypeOne() {
        return deviceType == 1;
    }

    public static boolean isTypeEight() {
        return deviceType == 8;
    }

    public static boolean isTypeOneHardwareEight() {
        if (deviceType == 1 && hardwareVersion == 8) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Strict comparison on the float version: 1.13 gives false and 1.14 gives true.
     */
    public static boolean isTypeOneFirmwareAbove113() {
        if (deviceType == 1 && getFirmwareVersion() > 1.13f) {
            return true;
        }else{
            return false;
        }
    }


    public static float getFirmwareVersion() {
        return firmwareVersion;
    }

    public static String getFirmwareVersionString() {
        return firmwareVersionString;
    }

    public static float getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * True for type 3 devices that are subtype 2 or run firmware 2.2 or later. For example, type 3
     * with subtype 1 and firmware 2.1 gives false.
     */
    public static boolean supportsFastUpgrade() {
        return DeviceCommand.isTypeThree() && (DeviceCommand.getDeviceSubType() == 2 || DeviceCommand.getFirmwareVersion() >= 2.2f);
    }

    public static boolean isUpgradeCapable() {
        return DeviceCommand.isTypeOne() || DeviceCommand.supportsFastUpgrade() || isTypeEight()|| isTypeOneHardwareEight();
    }

    public long timestamp = 0;
    public String hardwareInfo = null;
    public String firmwareInfo = null;
    public String bootloaderInfo = null;
    public String brandName = null;
    public String serialNumber = null;
    public String audioInfo = null;
    public String batteryInfo = null;
    public String stockwareInfo = null;
    public String mediaVersion = null;
    public String rpAppVersion = null;
    public String rpMediaVersion = null;
    public String pksInfo = null;
    public String speedMode = null;

    private UpgradeSession upgradeSession = null;
    public byte[] dfuImage;
    public int dfuImageLength = 0;

    private TimeoutHandler timerHandler;
    private boolean needsReset;

    /**
     * Handler() with no Looper argument binds to the constructing thread's Looper, so the timeout
     * ticks run on that thread. Message 0 starts the one-second cycle.
     */
    public DeviceCommand() {
        transfer = new XmodemTransfer();
        this.pendingData = null;
        this.pendingLength = 0;
        upgradeTicks = 0;
        this.timerHandler = new TimeoutHandler();
        this.timerHandler.sendEmptyMessage(0);
        this.needsReset = true;
        DeviceCommand.state = DeviceState.DEVICE_STATE_DISCONNECTED;
    }

    /**
     * Clearing the transfer input also resets its block number and consumed count, so the next
     * image starts again at block 1.
     */
    public void resetUpgrade() {
        this.pendingData = null;
        this.pendingLength = 0;
        this.needsReset = true;
        transfer.setInput(null, 0);
    }

    /**
     * Message 0 is the once-a-second upgrade watchdog. Message 1 reposts itself every two seconds,
     * and any other code removes both pending messages.
     */
    public class TimeoutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    if (DeviceCommand.state == DeviceState.DEVICE_STATE_UPGRADE_PROGRESS) {
                        ++upgradeTicks;
                        // Reached on the sixteenth tick without a reply, about 16 seconds.
                        if (upgradeTicks > 15) {
                            DeviceCommand.state = DeviceState.DEVICE_STATE_UPGRADE_FINISHED;
                            Logger.writeToFile(TAG, "\r\nDFU mode timeout\r\n");
                            if (progressListener != null) {
                                progressListener.onProgress(RESULT_TIMEOUT);
                            } else {
                                // With no listener, this break skips the repost below, so the
                                // watchdog stops ticking.
                                break;
                            }
                        }
                    }
                    sendEmptyMessageDelayed(0, 1000);
                }
                break;

                case 1: {
                    sendEmptyMessageDelayed(1, 2000);
                }
                break;

                default: {
                    removeMessages(0);
                    removeMessages(1);
                }
                break;
            }
        }
    }

    public static void resetUpgradeTicks(int ticks) {
        upgradeTicks = 0;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Returns false for empty input and while upload progress is under way, and true otherwise.
     * DeviceController does not use the result.
     */
    public boolean handleIncomingData(byte[] data, int length) {
        if (length <= 0) {
            return false;
        }
        // The transfer's 'C' counter carries across calls, so the three bytes may arrive in
        // separate chunks.
        if (transfer.detectCrcRequest(data, length)) {
            Logger.writeToFile(TAG, "XMODEM detected.");
            if (DeviceCommand.state == DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION || DeviceCommand.state == DeviceState.DEVICE_STATE_UPGRADE_PREPARE) {
                DeviceCommand.state = DeviceState.DEVICE_STATE_UPGRADE_NEED_FIRMWARE;
                return true;
            }
        }
        // The first bytes after arming start the upload. handleUpgradeData with no data builds
        // block 1 rather than reading a reply.
        if (DeviceCommand.state == DeviceState.DEVICE_STATE_UPGRADE_START) {
            upgradeTicks = 0;
            DeviceCommand.state = DeviceState.DEVICE_STATE_UPGRADE_PROGRESS;
            Logger.writeToFile("DeviceCommand", "\r\nDFU start\r\n");
            handleUpgradeData(null, 0);
            return true;
        }
        if (DeviceCommand.state == DeviceState.DEVICE_STATE_UPGRADE_PROGRESS) {
            handleUpgradeData(data, length);
            return false;
        }

        return true;
    }

    /**
     * Acts only in the download-image state, so a call at any other point leaves the transfer
     * unarmed.
     */
    public void startDfuTransfer() {
        if (DeviceCommand.state == DeviceState.DEVICE_STATE_UPGRADE_DOWNLOAD_IMAGE) {
            DeviceCommand.state = DeviceState.DEVICE_STATE_UPGRADE_START;
            transfer.setInput(this.dfuImage, this.dfuImageLength);
            Logger.writeToFile("DeviceCommand", "\r\nDevice in DFU mode\r\n");
        }
    }

    /**
     * A false return from handleAck marks the upgrade finished and reports RESULT_FINISHED before
     * any frame is handed over.
     */
    private void handleUpgradeData(byte[] data, int length) {
        upgradeTicks = 0;
        if (!transfer.handleAck(data, length)) {
            DeviceCommand.state = DeviceState.DEVICE_STATE_UPGRADE_FINISHED;
            Logger.writeToFile(TAG, "\r\nDFU mode finished\r\n");
            if (progressListener != null) {
                progressListener.onProgress(RESULT_FINISHED);
            }
        }
        // the final EOT frame is still handed over after the transfer has finished
        if (transfer.outputLength > 0) {
            this.pendingData = transfer.outputData;
            this.pendingLength = transfer.outputLength;
            transfer.outputLength = 0;
            transfer.outputData = null;
            // Integer percent counted in whole 128-byte blocks. A 1280-byte image has 10 blocks,
            // so block 3 reports 300 / 10 = 30.
            int percent = (100 * transfer.blockNumber) / (transfer.inputLength / transfer.packetSize);
            Logger.writeToFile(TAG, "Upgrading Percent: " + percent + "%\r");
            if (progressListener != null) {
                progressListener.onProgress(percent);
            }
        }
    }

    public static interface ProgressListener {
        void onProgress(int progress);
    }

}
