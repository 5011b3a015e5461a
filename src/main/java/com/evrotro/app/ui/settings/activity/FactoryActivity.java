/*
 * Shows a live service screen for a Bluetooth-connected device and drives it with plain-text
 * commands sent through the BluetoothConnection singleton. Setup fetches the core service and
 * registers the activity as its listener, and every later setup step does nothing if that service
 * is missing. Dashboard lines from the device arrive in onDashboardData and are split on commas
 * into angle, voltage, power and speed fields. Lock views, buttons and config pages each send one
 * command such as "level", "calibration" or "config=N". Version listeners open upgrade dialogs
 * that set static FirmwareDownloader flags before starting the upgrade through the service. The
 * resumed flag, set by lifecycle callbacks, decides whether a disconnect reopens the scan screen.
 */
package com.evrotro.app.ui.settings.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koofy.evrotro.R;
import com.evrotro.app.util.Logger;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.modules.firmware.update.FirmwareDownloader;
import com.evrotro.app.modules.bluetooth.BluetoothConnection;
import com.evrotro.app.modules.bluetooth.BluetoothPidCodec;
import com.evrotro.app.modules.bluetooth.DeviceCommand;
import com.evrotro.app.service.BLECoreService;
import com.evrotro.app.service.CoreServiceConnection;
import com.evrotro.app.ui.Navigator;
import com.evrotro.app.ui.base.BaseActivity;
import com.evrotro.app.ui.main.activity.HomeActivity;
import com.evrotro.app.ui.main.adapter.ConfigPagerAdapter;
import com.evrotro.app.ui.main.widgets.LockView;
import com.evrotro.app.ui.main.widgets.NeedleView;
import com.evrotro.app.widgets.DigitalTextView;
import com.evrotro.app.widgets.SuperImageButton;
import com.evrotro.app.widgets.dialog.AlertDialogFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.RandomAccessFile;

/**
 * The activity is its own listener for clicks, long clicks, pager pages, lock changes and service
 * events, so each handler works out its source by comparing the view reference against these
 * fields.
 */
public class FactoryActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnLongClickListener, BLECoreService.Listener, LockView.OnLockChangeListener {

    /**
     * Prefix for every Logger.writeToFile call in this class.
     */
    protected static final String TAG = "SW->" + FactoryActivity.class.getSimpleName();

    protected SuperImageButton backButton;
    protected LockView lockView;
    protected LockView levelLock;
    protected LockView calibrationLock;
    protected DigitalTextView pitchAngleText;
    protected DigitalTextView rollAngleText;
    protected TextView batteryPercentText;
    protected DigitalTextView maxSpeedText;
    protected TextView powerText;
    protected TextView bleVersionText;
    protected TextView firmwareVersionText;
    protected TextView mediaVersionText;
    protected ImageView openDevImage;
    /**
     * Stays null if no service was bound when initData ran; setupListeners and afterCreate check
     * it before doing anything.
     */
    protected BLECoreService coreService;
    protected BluetoothConnection bluetoothConnection;
    /**
     * True from onStart or onResume until onPause, and read by onDisconnected to decide whether to
     * navigate away.
     */
    protected boolean resumed = false;

    /**
     * Static, so it is shared by every instance for the life of the process: the needle swing in
     * afterCreate runs only the first time this screen is created.
     */
    protected static Boolean needleInitPending = true;

    protected ConfigPagerAdapter pagerAdapter;
    protected ViewPager configPager;
    protected CirclePageIndicator configIndicator;
    /**
     * Reassigned each time showUnlockDialog inflates a new dialog, so onClick always compares
     * against the buttons of the latest dialog.
     */
    protected Button cancelButton, confirmButton;
    protected AlertDialog unlockDialog;

    protected NeedleView needleView;

    protected LinearLayout levelLayout;
    protected LinearLayout levelCalibrationLayout;
    protected LinearLayout calibrationLayout;
    protected LinearLayout firmwareMediaLayout;
    protected LinearLayout speedLayout;
    protected LinearLayout powerLayout;
    protected LinearLayout voltageLayout;
    protected LinearLayout stockFirmwareLayout;
    protected LinearLayout bleFirmwareLayout;
    protected FrameLayout configLayout;

    protected TextView factoryModeText;
    protected TextView factoryCommandText;
    protected CheckBox onlineCheckBox;

    protected Button levelButton;
    protected Button calibrationButton;
    protected Button firmwareButton;
    protected Button mediaButton;

    @Override
    public void onConnected() {
        // Acts only in build type 3, where afterCreate starts the connection itself and shows the
        // loading indicator that is hidden here.
        if (AppMode.getBuildType() == 3) {
            hideLoading();
            showToastRes(R.string.bel_device_connect_succeed);
            bluetoothConnection.querySoftwareVersion();
        }
    }

    /**
     * Blocks the calling thread; if it is interrupted, the stack trace is printed and the wait
     * simply ends early.
     */
    protected void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews(Bundle saved) {
        setContentView(R.layout.activity_factory);
        backButton = (SuperImageButton) findViewById(R.id.btnBackFactory);
        pitchAngleText = (DigitalTextView) findViewById(R.id.dtvFactoryAngle);
        rollAngleText = (DigitalTextView) findViewById(R.id.dtvFactoryAngleRoll);
        lockView = (LockView) findViewById(R.id.suvFactoryLock);
        calibrationLock = (LockView) findViewById(R.id.suvFactoryCalibration);
        levelLock = (LockView) findViewById(R.id.suvFactoryLevel);

        // Labels must be set before refreshText runs in afterCreate, or the views would show their
        // default text.
        calibrationLock.lockedText = "Start";
        calibrationLock.unlockedText = "Ready";
        levelLock.lockedText = "Start";
        levelLock.unlockedText = "Ready";

        openDevImage = (ImageView) findViewById(R.id.ivOpenDev);
        needleView = (NeedleView) findViewById(R.id.mNeedleView);
        batteryPercentText = (TextView) findViewById(R.id.tvFactoryBatteryPercent);
        maxSpeedText = (DigitalTextView) findViewById(R.id.dtvFactoryMaxSpeed);
        powerText = (TextView) findViewById(R.id.tvFactoryPower);
        bleVersionText = (TextView) findViewById(R.id.tvBLEVersion);
        firmwareVersionText = (TextView) findViewById(R.id.tvFirmwareVersion);
        mediaVersionText = (TextView) findViewById(R.id.tvMediaVersion);
        levelLayout = (LinearLayout) findViewById(R.id.loFactoryLevel);
        calibrationLayout = (LinearLayout) findViewById(R.id.loFactoryCalibration);
        levelCalibrationLayout = (LinearLayout) findViewById(R.id.loFactoryLevelCalibration);
        firmwareMediaLayout = (LinearLayout) findViewById(R.id.loFactoryFirmwareMedia);
        speedLayout = (LinearLayout) findViewById(R.id.loFactorySpeed);
        powerLayout = (LinearLayout) findViewById(R.id.loFactoryPower);
        configLayout = (FrameLayout) findViewById(R.id.loFactoryConfig);
        voltageLayout = (LinearLayout) findViewById(R.id.loFactoryVoltage);

        configPager = (ViewPager) findViewById(R.id.vpEvroTroConfig);
        configIndicator = (CirclePageIndicator) findViewById(R.id.cpSwConfigIndicator);

        bleFirmwareLayout = (LinearLayout) findViewById(R.id.loFactoryBleFirmware);
        stockFirmwareLayout = (LinearLayout) findViewById(R.id.loFactoryStockFirmware);

        factoryModeText = (TextView) findViewById(R.id.tvFactoryFactoryMode);
        factoryCommandText = (TextView) findViewById(R.id.tvFactoryFactoryCommand);
        onlineCheckBox = (CheckBox) findViewById(R.id.cbFactoryOnline);

        levelButton = (Button) findViewById(R.id.btnFactoryLevel);
        calibrationButton = (Button) findViewById(R.id.btnFactoryCalibration);
        firmwareButton = (Button) findViewById(R.id.btnFactoryFirmware);
        mediaButton = (Button) findViewById(R.id.btnFactoryMedia);
    }

    /**
     * The service callbacks this screen does not need are left empty.
     */
    @Override
    public void onTxQueueChanged(int remaining) {
    }

    @Override
    public void onLockChanged(LockView lockView, int lockValue) {
        // Each of the three lock views reacts only when its value becomes 0; a view matches at
        // most one of the fields, so at most one branch runs.
        if ((lockView == this.lockView) && (lockValue == 0)) {
            showUnlockDialog();
        }
        if ((lockView == this.levelLock) && (lockValue == 0)) {
            bluetoothConnection.sendTextCommand("level\r\n");
        }
        if ((lockView == this.calibrationLock) && (lockValue == 0)) {
            bluetoothConnection.sendTextCommand("calibration\r\n");
            // Same command and warning as the calibration button in onClick, so both controls
            // behave alike.
            showToast("Wait 10 seconds and power cycle device!");
        }
    }

    /**
     * The message compares the offered version with HomeActivity.stockwareName, and a resume
     * option is offered only for type-eight devices whose stored firmware name matches. The
     * checkbox result arrives as resumeDownload in onConfirm.
     */
    protected void showFirmwareUpgradeDialog(String newVersion, String feature) {
        String confirm = getString(R.string.settings_upgrade_confirm);
        String tips = getString(R.string.settings_upgrade_tips);
        String current = HomeActivity.stockwareName;
        String msg = "New firmware version " + newVersion + "\n\n" + "Device firmware version " + current + "\n\n" + tips;
        AlertDialogFragment dlg;
        if (DeviceCommand.isTypeEight() && HomeActivity.isStockwareMatch(newVersion)) {
            dlg = AlertDialogFragment.newAlert(getSupportFragmentManager(), msg, confirm, "Resume interrupted download", true);
        } else {
            dlg = AlertDialogFragment.newAlert(getSupportFragmentManager(), msg, confirm);
        }
        dlg.setListener(new AlertDialogFragment.AlertListener() {

            @Override
            public void onCancel(AlertDialogFragment dialog) {
            }

            @Override
            public void onConfirm(AlertDialogFragment dialog, boolean resumeDownload) {
                // Firmware path: both the secondary and the BLE flags stay false.
                startFirmwareUpgrade(resumeDownload, false, false);
            }

            @Override
            public void onCheckChanged(AlertDialogFragment dialog, boolean isChecked) {
            }

        });
    }

    /**
     * Same as the firmware dialog, but it compares against HomeActivity.secondaryName and
     * isSecondaryMatch.
     */
    protected void showMediaUpgradeDialog(String newVersion, String feature) {
        String confirm = getString(R.string.settings_upgrade_confirm);
        String tips = getString(R.string.settings_upgrade_tips);
        String current = HomeActivity.secondaryName;
        String msg = "New media version " + newVersion + "\n\n" + "Device media version " + current + "\n\n" + tips;
        AlertDialogFragment dlg;
        if (DeviceCommand.isTypeEight() && HomeActivity.isSecondaryMatch(newVersion)) {
            dlg = AlertDialogFragment.newAlert(getSupportFragmentManager(), msg, confirm, "Resume interrupted download", true);
        } else {
            dlg = AlertDialogFragment.newAlert(getSupportFragmentManager(), msg, confirm);
        }
        dlg.setListener(new AlertDialogFragment.AlertListener() {

            @Override
            public void onCancel(AlertDialogFragment dialog) {
            }

            @Override
            public void onConfirm(AlertDialogFragment dialog, boolean resumeDownload) {
                // Media path: only updateSecondary is true, which sets
                // FirmwareDownloader.pkgReady.
                startFirmwareUpgrade(resumeDownload, true, false);
            }

            @Override
            public void onCheckChanged(AlertDialogFragment dialog, boolean isChecked) {
            }
        });
    }

    /**
     * The three static flags are written before startUpgrade(true) so the downloader sees this
     * request's choices rather than those of an earlier run. Both callers here pass false for
     * updateBLE.
     */
    private void startFirmwareUpgrade(boolean resumeDownload, boolean updateSecondary, boolean updateBLE) {
        FirmwareDownloader.dfuCacheValid = resumeDownload;
        FirmwareDownloader.pkgReady = updateSecondary;
        FirmwareDownloader.dfuReady = updateBLE;
        showLoading("Preparing firmware upgrade ...");
        coreService.startUpgrade(true);
    }

    /**
     * A false hasNewVersion is reported as a network failure, and the loading indicator is hidden
     * in either case. A null version with hasNewVersion true shows nothing.
     */
    AppMode.VersionListener firmwareVersionListener = new AppMode.VersionListener() {

        @Override
        public void onVersionInfo(boolean hasNewVersion, String version, String featureCode, String outlineImageUrl) {
            if (hasNewVersion) {
                Logger.writeToFile(TAG, "SoftwareVersion->: " + version);
                Logger.writeToFile(TAG, "SoftwareFeature->: " + featureCode);
            }
            hideLoading();
            if (!hasNewVersion) {
                showToastRes(R.string.network_connection_failed);
            } else if (version != null) {
                // For type-eight devices a combined version string keeps its first token as the
                // firmware version, e.g. "2.1 5.0" becomes "2.1".
                if (DeviceCommand.isTypeEight() && version.contains(" ")) {
                    version = version.split(" ")[0].trim();
                }
                showFirmwareUpgradeDialog(version, featureCode);
            }
        }
    };

    /**
     * Mirror of firmwareVersionListener that opens the media dialog instead.
     */
    AppMode.VersionListener mediaVersionListener = new AppMode.VersionListener() {

        @Override
        public void onVersionInfo(boolean hasNewVersion, String version, String featureCode, String outlineImageUrl) {
            if (hasNewVersion) {
                Logger.writeToFile(TAG, "SoftwareVersion->: " + version);
                Logger.writeToFile(TAG, "SoftwareFeature->: " + featureCode);
            }
            hideLoading();
            if (!hasNewVersion) {
                showToastRes(R.string.network_connection_failed);
            } else if (version != null) {
                if (DeviceCommand.isTypeEight() && version.contains(" ")) {
                    // Keeps the second token as the media version, e.g. "2.1 5.0" becomes "5.0".
                    version = version.split(" ")[1].trim();
                }
                showMediaUpgradeDialog(version, featureCode);
            }
        }
    };

    @Override
    public void onDataReceived(byte[] data) {
        // Only logged; the bytes are decoded with the platform default charset.
        Logger.writeToFile(TAG, "onReceivedCommand:" + new String(data));
    }

    @Override
    public void onDisconnected() {
        showToastRes(R.string.bel_device_connect_failed);
        // Reopens the scan screen only while this activity is in the foreground, so a disconnect
        // while paused does not start navigation.
        if (resumed) {
            Navigator.startBleScan(this);
        }
    }

    @Override
    protected void initData(Bundle saved) {
        // If the service is not available, nothing below runs and the pager has no adapter.
        coreService = CoreServiceConnection.getInstance().getService();
        if (coreService != null) {
            coreService.addListener(this);
            bluetoothConnection = BluetoothConnection.getInstance();
            // Static switch on the connection class, set before any command is sent from this
            // screen.
            BluetoothConnection.legacyProtocol = true;
            pagerAdapter = new ConfigPagerAdapter(this);
            configPager.setAdapter(pagerAdapter);
            configIndicator.setViewPager(configPager);
            // Build type 3 hides the voltage, speed, power and BLE firmware sections and relabels
            // the mode and command texts.
            if (AppMode.getBuildType() == 3) {
                voltageLayout.setVisibility(View.GONE);
                speedLayout.setVisibility(View.GONE);
                powerLayout.setVisibility(View.GONE);
                bleFirmwareLayout.setVisibility(View.GONE);
                factoryModeText.setText("Service Mode");
                factoryCommandText.setText("Command");
            }
        }
    }

    @Override
    public void onDashboardData(byte[] data) {
        String response = new String(data);
        Logger.writeToFile(TAG, "onReceivedDashboard:" + response);
        // Lines without a comma are logged above but otherwise ignored.
        if (!response.contains(",")) {
            return;
        }
        // Comma-separated values: [0] speed, [2] watts, [3] amps, [4] volts, [5] pitch, [6] roll
        String[] pairs = response.split(",");
        // Fields are read from the highest index down, each guarded by the array length, so a
        // short line updates only the leading fields it contains. Angles get ".0" added when they
        // lack a decimal point and are left-padded to 6 characters, e.g. "2" becomes "2.0" and
        // then "   2.0"; longer values are left as they are.
        if (pairs.length > 6) {
            String val = pairs[6];
            if (!val.contains(".")) {
                val += ".0";
            }
            while (val.length() < 6) {
                val = " " + val;
            }
            rollAngleText.setText(val);
        }
        if (pairs.length > 5) {
            // While swingCount is nonzero the needle is left alone, so live pitch does not
            // override the startup swing.
            if (needleView.swingCount == 0) {
                needleView.setNeedleRotation(BluetoothPidCodec.parseFloat(pairs[5]));
            }
            String val = pairs[5];
            if (!val.contains(".")) {
                val += ".0";
            }
            while (val.length() < 6) {
                val = " " + val;
            }
            pitchAngleText.setText(val);
        }
        // Field 4 is shown with a volt suffix; an empty field shows "0V".
        if (pairs.length > 4) {
            String voltage = pairs[4];
            if (voltage.length() == 0) {
                voltage = "0";
            }
            batteryPercentText.setText(voltage + "V");
        }
        // Four or more fields show watts and amps, e.g. "120" and "3.5" give "120W   3.5A".
        // Exactly three fields show watts only.
        if (pairs.length > 3) {
            String watt = pairs[2];
            if (watt.length() == 0) {
                watt = "0";
            }
            String amp = pairs[3];
            if (amp.length() == 0) {
                amp = "0.0";
            }
            powerText.setText(watt + "W" + "   " + amp + "A");
        } else if (pairs.length > 2) {
            String watt = pairs[2];
            if (watt.length() == 0) {
                watt = "0";
            }
            powerText.setText(watt + "W");
        }
        // Needed because a line made only of commas splits into an empty array, since String.split
        // drops trailing empty strings.
        if (pairs.length > 0) {
            String speed = pairs[0];
            if (speed.length() == 0) {
                speed = "0.0";
            }
            // Speed is left-padded to 4 characters, e.g. "5.2" becomes " 5.2", matching the " 0.0"
            // placeholder.
            while (speed.length() < 4) {
                speed = " " + speed;
            }
            maxSpeedText.setText(speed);
        }
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    protected void setupListeners(Bundle saved) {
        // Listeners are attached only when the service exists, so the click and lock handlers can
        // use coreService and bluetoothConnection without null checks.
        if (coreService != null) {
            backButton.setOnClickListener(this);
            lockView.setOnLockChangeListener(this);
            levelLock.setOnLockChangeListener(this);
            calibrationLock.setOnLockChangeListener(this);
            openDevImage.setOnLongClickListener(this);
            configPager.addOnPageChangeListener(this);
            levelButton.setOnClickListener(this);
            calibrationButton.setOnClickListener(this);
            firmwareButton.setOnClickListener(this);
            mediaButton.setOnClickListener(this);
        }
    }

    @Override
    public void onCodeReceived(int code) {
    }

    @Override
    protected void afterCreate(Bundle instanceState) {
        if (coreService != null) {
            // The placeholder widths match the padding in onDashboardData: 6 characters for angles
            // and 4 for speed.
            pitchAngleText.setText("   0.0");
            rollAngleText.setText("   0.0");
            maxSpeedText.setText(" 0.0");
            batteryPercentText.setText("0V");
            powerText.setText(" 0W" + "  0A");
            bleVersionText.setText("V" + DeviceCommand.getSoftwareVersion());
            // The flag is cleared before the swing starts, so later creations skip it.
            if (needleInitPending) {
                needleInitPending = false;
                needleView.setSwingCount(5);
            }
            // Build type 3 connects to the address passed in the intent extra
            // "EXTRA_DEVICE_ADDRESS". Loading is shown only if the device is not already
            // connected, and onConnected hides it.
            if (AppMode.getBuildType() == 3) {
                if (!BluetoothConnection.getInstance().isConnected()) {
                    showLoading(getString(R.string.ble_device_connecting));
                }
                String address = getIntent().getStringExtra("EXTRA_DEVICE_ADDRESS");
                coreService.connect(address);
            } else {
                // Other builds send the factory and sensors pair twice, 100 ms apart, blocking the
                // calling thread for about 300 ms in total.
                bluetoothConnection.sendTextCommand("factory\r\n");
                sleep(100);
                bluetoothConnection.sendTextCommand("sensors\r\n");
                sleep(100);
                bluetoothConnection.sendTextCommand("factory\r\n");
                sleep(100);
                bluetoothConnection.sendTextCommand("sensors\r\n");
            }
            levelLock.refreshText();
            calibrationLock.refreshText();
        }
    }

    @Override
    public void onRssiRead(int rssi) {
    }

    @Override
    public void onErrorCode(int code) {
    }

    /**
     * A new dialog view is inflated on every call, and its buttons replace the ones stored before.
     * The dialog can be dismissed with back.
     */
    protected void showUnlockDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_unlock, null);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        EditText editText = (EditText) view.findViewById(R.id.editTextDialogUserInput);
        builder.setCancelable(true);
        unlockDialog = builder.create();
        unlockDialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            onBackPressed();
        } else if (view == cancelButton) {
            unlockDialog.dismiss();
        } else if (view == confirmButton) {
            // Confirming resets the main lock to 0, reveals sections that depend on the build
            // type, then turns notifications on before sending factory and sensors so the replies
            // are delivered.
            unlockDialog.dismiss();
            lockView.setCurrLock(0);
            if (AppMode.getBuildType() == 3) {
                levelLayout.setVisibility(View.VISIBLE);
            } else {
                voltageLayout.setVisibility(View.GONE);
                speedLayout.setVisibility(View.GONE);
                powerLayout.setVisibility(View.GONE);
                configLayout.setVisibility(View.VISIBLE);
                levelLayout.setVisibility(View.VISIBLE);
                calibrationLayout.setVisibility(View.VISIBLE);
            }
            coreService.enableNotifications(true);
            bluetoothConnection.sendTextCommand("factory\r\n");
            bluetoothConnection.sendTextCommand("sensors\r\n");
        } else if (view == levelButton) {
            // Each button disables itself after one press, and nothing in this class enables it
            // again.
            levelButton.setEnabled(false);
            bluetoothConnection.sendTextCommand("level\r\n");
        } else if (view == calibrationButton) {
            calibrationButton.setEnabled(false);
            bluetoothConnection.sendTextCommand("calibration\r\n");
            showToast("Wait 10 seconds and power cycle device!");
        }
    }

    @Override
    protected void onDestroy() {
        // Notifications are turned off and the listener is removed, undoing the addListener from
        // initData; both are skipped if the service was never obtained.
        super.onDestroy();
        if (coreService != null) {
            coreService.enableNotifications(false);
            coreService.removeListener(this);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The terminal opens only on a long press of openDevImage, outside build type 2, and only
        // while connected. Returning false lets the event carry on as unconsumed.
        if ((view == openDevImage) && (AppMode.getBuildType() != 2) && BluetoothConnection.getInstance().isConnected()) {
            Navigator.startTerminal(this);
        }
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int configNumber) {
        // Pages are numbered from 0 and device configs from 1, so page 0 sends "config=1\r\n".
        bluetoothConnection.sendTextCommand("config=" + (configNumber + 1) + "\r\n");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that onDisconnected stops navigating once the screen is no longer in the
        // foreground.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart as well as onResume, so the flag is already true before the activity
        // resumes.
        resumed = true;
    }

    private RandomAccessFile logFile = null;
}
