/*
 * Shows the settings screen for a connected device and runs its firmware upgrade check. Tapping
 * the upgrade row asks the BLE service for a link. When a software-version message then reaches
 * onDataReceived, the remote version lookup runs, and upgradeCheckListener compares its result
 * with the firmware version in DeviceCommand. A newer version opens showUpgradeDialog; for
 * type-eight devices that also starts the DFU download, whose data reaches the device through
 * commandReceiver and the DFU queue in BluetoothConnection. The audio and log switches write back
 * into static fields of HomeActivity, and the activity registers as a service listener in initData
 * and unregisters in onDestroy.
 */
package com.evrotro.app.ui.settings.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.koofy.evrotro.R;
import com.evrotro.app.util.AppVersion;
import com.evrotro.app.util.ByteUtils;
import com.evrotro.app.util.Logger;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.modules.firmware.update.FirmwareDownloader;
import com.evrotro.app.modules.firmware.net.DownloadListener;
import com.evrotro.app.modules.bluetooth.BluetoothConnection;
import com.evrotro.app.modules.bluetooth.BluetoothPidCodec;
import com.evrotro.app.modules.bluetooth.DeviceCommand;
import com.evrotro.app.service.BLECoreService;
import com.evrotro.app.service.CoreServiceConnection;
import com.evrotro.app.ui.Navigator;
import com.evrotro.app.ui.base.BaseActivity;
import com.evrotro.app.ui.main.activity.HomeActivity;
import com.evrotro.app.ui.main.widgets.OnoffView;
import com.evrotro.app.widgets.SuperImageButton;
import com.evrotro.app.widgets.dialog.AlertDialogFragment;

import java.io.File;

/**
 * Implements the service listener, for received data, and the switch listener, for the audio and
 * log toggles; most service callbacks are left empty.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, BLECoreService.Listener,
        OnoffView.OnOnoffChangeListener{
    protected static final String logTag = "SW->" + SettingsActivity.class.getSimpleName();
    /**
     * Only the upgrade row click sets this, and the next software-version message clears it, so
     * version messages that arrive without a click never start a lookup.
     */
    protected boolean upgradeRequested = false;
    /**
     * showUpgradeDialog resets both boxed flags to false before the download callbacks read them.
     * The progress callback updates the loading dialog only while upgradeShowProgress is true.
     */
    static Boolean upgradeShowProgress;
    static Boolean upgradeDownloadFailed;

    protected BLECoreService bleService;

    protected OnoffView onoffView, logOnoffView;
    protected TextView appVersionText;
    protected SuperImageButton navBackButton;
    protected View upgradeLayer, lightLayer, soundDivider, soundLayer, infoLayer, deviceLayer, performanceLayer,
        factoryLayer, terminalLayer, factoryDivider, terminalDivider, aboutLayer;
    /**
     * Created in initData and registered with BluetoothConnection as its DFU listener in
     * setupListeners; each chunk it reads is forwarded into the DFU queue.
     */
    protected FirmwareDownloader commandReceiver;
    /**
     * Runs when the remote lookup started in onDataReceived finishes. A false ok gives a network
     * toast, an equal version gives a "newest" toast, and only a differing version reaches the
     * dialog.
     */
    AppMode.VersionListener upgradeCheckListener = new AppMode.VersionListener() {
        @Override
        public void onVersionInfo(boolean ok, String version, String feature, String url) {
            if(ok){
                Logger.debugLog(logTag, "SoftwareVersion->: " + version);
                Logger.debugLog(logTag, "SoftwareFeature->: " + feature);
                Logger.debugLog(logTag, "SoftwareExtra->: " + url);
            }
            hideLoading();
            if(ok){
                if(version != null){
                    // Type-eight devices may report "A B". The part before the space is compared
                    // as an integer with firmwareVersion and the part after it as a string with
                    // the firmware version string, and both must match to count as current.
                    // Without a space, the whole string is compared as a float.
                    if(DeviceCommand.isTypeEight() || DeviceCommand.isTypeOneHardwareEight()){
                        if(version.contains(" ")){
                            String dbVersion = version.split(" ")[0].trim();
                            String dbFwVersion = version.split(" ")[1].trim();

                            if(DeviceCommand.firmwareVersion == BluetoothPidCodec.parseInt(dbVersion)
                                    && dbFwVersion.equals(DeviceCommand.getFirmwareVersionString())){
                                showToastRes(R.string.upgrade_firmware_newest);
                                return;
                            }
                        } else {
                            if(DeviceCommand.firmwareVersion == BluetoothPidCodec.parseFloat(version)){
                                showToastRes(R.string.upgrade_firmware_newest);
                                return;
                            }
                        }
                    } else{
                        // Other devices compare one float, so any mismatch, lower or higher, falls
                        // through to the upgrade dialog.
                        if(DeviceCommand.getFirmwareVersion() == BluetoothPidCodec.parseFloat(version)){
                            showToastRes(R.string.upgrade_firmware_newest);
                            return;
                        }
                    }
                    showUpgradeDialog(version, feature, url);
                }
            } else {
                showToastRes(R.string.network_connection_failed);
            }
        }
    };

    /**
     * For type-eight devices the download starts at once, in parallel with the dialog, so
     * confirming only decides whether its progress is shown. Other devices download nothing here,
     * and confirming starts the upgrade directly.
     */
    protected void showUpgradeDialog(String version, String feature, String url) {
        upgradeDownloadFailed = false;
        upgradeShowProgress = false;

        if(DeviceCommand.isTypeEight() || DeviceCommand.isTypeOneHardwareEight()) {
            if(url != null)
                FirmwareDownloader.checkDfuMd5(url);
            FirmwareDownloader.loadDfuCache(url, new DownloadListener() {
                @Override
                public void onLength(long contentLength) {
                }

                @Override
                public void onProgress(long total, long loaded) {
                    if(upgradeShowProgress) {
                        String str = "";
                        // A known length gives a percentage, e.g. 512 of 2048 bytes gives "25%".
                        // An unknown length (total 0) shows whole kilobytes, e.g. 5120 bytes gives
                        // "5K".
                        if (total > 0)
                            str = loaded * 100 / total + "%";
                        else
                            str = (loaded / 1024) + "K";
                        final String msg = str;
                        // The download callback hands the text to the UI thread before the loading
                        // dialog changes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading(msg);
                            }
                        });
                    }
                }

                @Override
                public void onComplete(File outFile) {
                    // The flag is set on every completion, including success, so a confirm pressed
                    // after the download ended opens no progress dialog.
                    upgradeDownloadFailed = true;
                    hideLoading();
                    if(outFile == null){
                        Logger.debugLog(logTag, "onLoadingComplete: failed");
                        showToastRes(R.string.upgrade_firmware_download_content);
                        return;
                    }
                    Logger.debugLog(logTag, "onLoadingComplete:" + outFile.getAbsolutePath());
                    // A successful download hands over to the upgrade start. Data fed
                    // to commandReceiver goes into the DFU queue.
                    bleService.startUpgrade(false);
                }
                @Override
                public void onError(int code) {
                    upgradeDownloadFailed = true;
                    hideLoading();
                    Logger.debugLog(logTag, "onLoadingFailed: failed");
                    showToastRes(R.string.upgrade_firmware_download_content);
                }
            });
        }

        // Feature text carries literal backslash-n sequences, which are turned into real line
        // breaks for the dialog body.
        String tips = getString(R.string.settings_upgrade_tips);
        String content;
        if(feature != null)
            content = "New in firmware version " + version + "\n\n" +
                feature.replace("\\n", System.getProperty("line.separator"))  +
                "\n\n" + tips;
        else
            content =  "Found new firmware version " + version  + "\n\n" +  tips;

        String btnText = getString(R.string.settings_upgrade_confirm);
        AlertDialogFragment.newAlert(getSupportFragmentManager(), content, btnText)
                .setListener(new AlertDialogFragment.AlertListener() {
                    @Override
                    public void onCancel(AlertDialogFragment dialog) {

                    }

                    @Override
                    public void onCheckChanged(AlertDialogFragment dialog, boolean checked) {

                    }

                    @Override
                    public void onConfirm(AlertDialogFragment dialog, boolean checked) {
                        // For non-type-eight devices nothing was downloaded, so confirming
                        // starts the upgrade directly.
                        if(DeviceCommand.isTypeEight() || DeviceCommand.isTypeOneHardwareEight()) {
                            // Once the download has ended, onComplete or onError has already
                            // called hideLoading, so no new loading dialog is opened here.
                            if(!upgradeDownloadFailed){
                                upgradeShowProgress = true;
                                showLoading(getString(R.string.upgrade_firmware_download_title));
                            }
                        } else
                            bleService.startUpgrade(false);
                    }
                });
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        appVersionText = findViewById(R.id.tvAppVersionSettings);
        navBackButton = findViewById(R.id.btnNavBack);
        upgradeLayer = findViewById(R.id.vgUpgradeLayer);
        lightLayer = findViewById(R.id.vgLightLayer);
        soundDivider = findViewById(R.id.vgSoundDivider);
        soundLayer = findViewById(R.id.vgSoundLayer);
        infoLayer = findViewById(R.id.vgInfoLayer);
        deviceLayer = findViewById(R.id.vgDeviceLayer);
        performanceLayer = findViewById(R.id.vgPerformanceLayer);
        factoryLayer = findViewById(R.id.vgFactoryLayer);
        terminalLayer = findViewById(R.id.vgTerminalLayer);
        factoryDivider = findViewById(R.id.vgFactoryDivider);
        terminalDivider = findViewById(R.id.vgTerminalDivider);
        aboutLayer = findViewById(R.id.vgAboutLayer);
        onoffView = findViewById(R.id.suvOnoff);
        onoffView.setOnOnoffChangeListener(this);
        logOnoffView = findViewById(R.id.suvLogOnoff);
        logOnoffView.setOnOnoffChangeListener(this);
    }

    /**
     * Sends the text command "audio=<state>" ending in CR LF. With no service bound, the change is
     * dropped without a message.
     */
    private void sendAudioState(int state){
        if(bleService != null) {
            String cmd = "audio=" + String.valueOf(state) + "\r\n";

            bleService.sendCommand(cmd);
        }
    }

    @Override
    public void onOnoffChanged(int currentBtnIdx) {
        int currOnoff = onoffView.getCurrOnoff();
        if(currOnoff != HomeActivity.audioMode) {
            HomeActivity.audioMode = currOnoff;
            sendAudioState(HomeActivity.audioMode);
        }
        currOnoff = logOnoffView.getCurrOnoff();
        // The log switch shows 1 when logging is on, the opposite of noLogs, so equal values mean
        // the switch has just changed. For example, noLogs 0 with the switch turned to 0 sets
        // noLogs to 1 and marks settingsChanged.
        if(currOnoff == (HomeActivity.noLogs)) {
            HomeActivity.noLogs = currOnoff == 0 ? 1 : 0;
            HomeActivity.settingsChanged = true;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        bleService = CoreServiceConnection.getInstance().getService();
        // Without a bound service the method stops before the switches are synced and before
        // commandReceiver is created, so setupListeners then registers a null receiver.
        if (bleService == null) {
            return;
        }
        bleService.addListener(this);

        if(HomeActivity.noLogs == 0)
            logOnoffView.animateOnoff(1);
        else
            logOnoffView.animateOnoff(0);
        // Both device branches show the sound row and set the audio switch from audioMode in the
        // same way; other devices keep the layout's own visibility.
        if(DeviceCommand.isTypeOneFirmwareAbove113()){
            soundDivider.setVisibility(View.VISIBLE);
            soundLayer.setVisibility(View.VISIBLE);
            if(HomeActivity.audioMode == 1)
                onoffView.animateOnoff(1);
            else
                onoffView.animateOnoff(0);
        } else if (DeviceCommand.isTypeEight()  || DeviceCommand.isTypeOneHardwareEight()){
            soundDivider.setVisibility(View.VISIBLE);
            soundLayer.setVisibility(View.VISIBLE);
            if(HomeActivity.audioMode == 1)
                onoffView.animateOnoff(1);
            else
                onoffView.animateOnoff(0);
        }
        // Upgrade-capable devices swap the change-device row for the performance row.
        if(DeviceCommand.isUpgradeCapable()){
            deviceLayer.setVisibility(View.GONE);
            performanceLayer.setVisibility(View.VISIBLE);
        }
        // The factory and terminal rows and their dividers appear only when getBuildType returns
        // 2.
        if (AppMode.getBuildType() == 2) {
            factoryDivider.setVisibility(View.VISIBLE);
            factoryLayer.setVisibility(View.VISIBLE);
            terminalDivider.setVisibility(View.VISIBLE);
            terminalLayer.setVisibility(View.VISIBLE);
        }
        commandReceiver = new FirmwareDownloader();
        commandReceiver.setListener(new FirmwareDownloader.ReadListener() {
            @Override
            public void onRead(byte[] data) {
                BluetoothConnection.getInstance().queueDfuData(data);
            }
        });
    }

    @Override
    protected void setupListeners(Bundle savedInstanceState) {
        navBackButton.setOnClickListener(this);
        upgradeLayer.setOnClickListener(this);
        lightLayer.setOnClickListener(this);
        soundLayer.setOnClickListener(this);
        infoLayer.setOnClickListener(this);
        deviceLayer.setOnClickListener(this);
        performanceLayer.setOnClickListener(this);
        factoryLayer.setOnClickListener(this);
        terminalLayer.setOnClickListener(this);
        aboutLayer.setOnClickListener(this);

        // Runs after initData, so the receiver created there is the one registered.
        BluetoothConnection.getInstance().setDfuListener(commandReceiver);
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        appVersionText.setText(getString(R.string.about_app_version) + AppVersion.getVersionName(this));
    }

    /**
     * Confirming disconnects the current service connection, if there is one, and then opens the
     * BLE scan screen; cancelling does nothing.
     */
    protected void confirmChangeDevice() {
        String content = getString(R.string.settings_change_device_tips);
        String btnText = getString(R.string.settings_change_device_confirm);
        AlertDialogFragment.newAlert(getSupportFragmentManager(), content, btnText)
                .setListener(new AlertDialogFragment.AlertListener() {
                    @Override
                    public void onCancel(AlertDialogFragment dialog) {

                    }

                    @Override
                    public void onCheckChanged(AlertDialogFragment dialog, boolean checked) {

                    }

                    @Override
                    public void onConfirm(AlertDialogFragment dialog, boolean checked) {
                        if(CoreServiceConnection.getInstance().getService() != null){
                            CoreServiceConnection.getInstance().getService().disconnect();
                        }
                        Navigator.startBleScan(SettingsActivity.this.context);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if(v == navBackButton){
            onBackPressed();
        } else if(v == upgradeLayer) {
            // Only a ready device starts the check. The loading dialog stays open until
            // upgradeCheckListener hides it.
            if(DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_READY) {
                showLoading();
                upgradeRequested = true;
                // The lookup starts only when a later software-version message reaches
                // onDataReceived while upgradeRequested is still true.
                bleService.requestLink();
            }
        } else if(v == lightLayer) {
        } else if(v == soundLayer) {
        } else if(v == infoLayer) {
            Navigator.startDeviceInfo(this);
        } else if(v == deviceLayer) {
            confirmChangeDevice();
        } else if(v == performanceLayer) {
            if(bleService != null){
                if (DeviceCommand.isUpgradeCapable()) {
                    Navigator.startTuning(this);
                }
            }
        } else if(v == factoryLayer) {
            // The factory and terminal screens open only while BluetoothConnection reports a
            // connection; otherwise the tap is ignored.
            if (BluetoothConnection.getInstance().isConnected()) {
                Navigator.startFactory(this);
            }
        } else if(v == terminalLayer) {
            if (BluetoothConnection.getInstance().isConnected()) {
                Navigator.startTerminal(this);
            }
        } else if(v == aboutLayer) {
            Navigator.startAboutDefault(this);
        }
    }

    @Override
    public void onRssiRead(int rssi) {
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onTxQueueChanged(int remaining) {

    }

    @Override
    public void onServicesDiscovered() {

    }

    @Override
    public void onDashboardData(byte[] data) {

    }

    @Override
    public void onDataReceived(byte[] data) {
        Logger.debugLog(logTag, "onReceivedCommand->: " + ByteUtils.toPrintableAscii(data));

        // The bytes are decoded with the platform default charset before the version check.
        String message = new String(data);
        if (BluetoothPidCodec.isSoftwareVersion(message)) {
            if (upgradeRequested) {
                // Clearing the flag before the lookup means repeated version messages start at
                // most one lookup per click.
                upgradeRequested = false;
                AppMode.fetchVersionInfo(DeviceCommand.getDeviceType(), DeviceCommand.getHardwareVersion(), DeviceCommand.getDeviceSubType(), upgradeCheckListener);
            }
        }
    }

    @Override
    public void onCodeReceived(int code) {

    }

    @Override
    public void onErrorCode(int code) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener was added only if initData found a service, so removal is guarded the same
        // way.
        if (bleService != null) {
            bleService.removeListener(this);
        }
    }
}
