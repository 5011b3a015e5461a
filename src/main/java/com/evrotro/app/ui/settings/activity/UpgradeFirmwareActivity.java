/*
 * Shows the progress of a firmware upgrade for the connected device and keeps the screen on while
 * it runs. After creation it downloads a DFU file matching the device's type, hardware version and
 * sub-type, then hands the saved file's path to the BLE service. The service reports progress and
 * the end state back through onCodeReceived. The public static upgradeResult records the stage: 1
 * started, 2 file handed over, 3 in progress, 0 finished or left, -1 download failed, -3 timed
 * out. Signal strength is shown only in build type 2.
 */
package com.evrotro.app.ui.settings.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koofy.evrotro.R;
import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.util.Logger;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.modules.firmware.update.FirmwareDownloader;
import com.evrotro.app.modules.firmware.net.DownloadListener;
import com.evrotro.app.modules.bluetooth.BluetoothConnection;
import com.evrotro.app.modules.bluetooth.DeviceCommand;
import com.evrotro.app.service.BLECoreService;
import com.evrotro.app.service.CoreServiceConnection;
import com.evrotro.app.ui.Navigator;
import com.evrotro.app.ui.base.BaseActivity;
import com.evrotro.app.widgets.AppProgressView;
import com.evrotro.app.widgets.SuperImageButton;
import com.evrotro.app.widgets.dialog.AlertDialogFragment;

import java.io.File;

public class UpgradeFirmwareActivity extends BaseActivity implements View.OnClickListener,
		BLECoreService.Listener {
	protected static final String TAG = "SW->" + UpgradeFirmwareActivity.class.getSimpleName();
	protected SuperImageButton backButton;
	protected AppProgressView progressView;
	protected TextView progressPercentLabel;
	protected TextView rssiLabel;
	protected ImageView rssiIcon;
	public static int upgradeResult = 0;
	@Override
	protected void initViews(Bundle state) {
		setContentView(R.layout.activity_upgrade_firmware);
		backButton = findViewById(R.id.btnBack);
		progressView = findViewById(R.id.apvProgressCircle);
		progressPercentLabel = findViewById(R.id.tvProgressPercent);
		// The RSSI views are looked up only here, so updateRssi must run only in build type 2.
		if (AppMode.getBuildType() == 2) {
			rssiLabel = findViewById(R.id.tvUpgradeRssi);
			rssiIcon = findViewById(R.id.ivUpgradeRssi);
			LinearLayout llRssi = findViewById(R.id.llUpgradeRssi);
			llRssi.setVisibility(View.VISIBLE);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onDataReceived(byte[] data) {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onTxQueueChanged(int remaining) {
	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly; it first asks for confirmation.
		showExitDialog();
	}

	@Override
	protected void initData(Bundle state) {

	}

	@Override
	public void onDashboardData(byte[] data) {
	}

	@Override
	public void onServicesDiscovered() {
	}

	// Reports the firmware upgrade progress, or its end state
	@Override
	public void onCodeReceived(int progress) {
		// Any code other than the two end states is taken as a percentage.
		if (progress == DeviceCommand.RESULT_FINISHED) {
			Logger.writeToFile(TAG, "onUpgradeFirmware:finished");
			showToastRes(R.string.upgrade_firmware_completed);
			// On success the app returns to device scanning and this screen closes.
			Navigator.startBleScan(this);
			upgradeResult = 0;
			finish();
		} else if (progress == DeviceCommand.RESULT_TIMEOUT) {
			Logger.writeToFile(TAG, "onUpgradeFirmware:failed");
			showFailedDialog();
			upgradeResult = -3;
		} else if (!isFinishing()) {
			progressView.setProgress(progress);
			progressPercentLabel.setText("" + progress);
			upgradeResult = 3;
		}
	}
	@Override
	protected void setupListeners(Bundle state) {
		backButton.setOnClickListener(this);
		// Without a running service, no upgrade events reach this screen.
		BLECoreService service = CoreServiceConnection.getInstance().getService();
		if (service != null)
			service.addListener(this);
	}
	@Override
	public void onErrorCode(int code) {
	}
	/**
	 * Handles the firmware download started in afterCreate. The loading dialog is hidden on both
	 * completion and error.
	 */
	DownloadListener dl = new DownloadListener() {
		@Override
		public void onLength(long total) {}
		@Override
		public void onComplete(File savedFile) {
			hideLoading();
			// A null file is treated as a failed download, the same as onError.
			if (savedFile == null) {
				showToastRes(R.string.upgrade_firmware_download_content);
				upgradeResult = -1;
				UpgradeFirmwareActivity.this.finish();
			} else {
				Logger.writeToFile(TAG, "onLoadingComplete:" + savedFile.getAbsolutePath());
				Logger.writeToFile(TAG, "device state:" + DeviceCommand.state);
				BLECoreService service = CoreServiceConnection.getInstance().getService();
				// Without the service, the downloaded file is never sent and upgradeResult stays
				// at 1.
				if (service != null) {
					service.send(savedFile.getAbsolutePath());
					upgradeResult = 2;
				}
			}

		}
		@Override
		public void onError(int failedReason) {
			hideLoading();
			Logger.writeToFile(TAG, "onLoadingFailed: failed");
			showToastRes(R.string.upgrade_firmware_download_content);
			upgradeResult = -1;
			UpgradeFirmwareActivity.this.finish();
		}
		@Override
		public void onProgress(long total, long current) {}
	};
	@Override
	protected void afterCreate(Bundle state) {
		BLECoreService service = CoreServiceConnection.getInstance().getService();
		// If the service is missing, nothing starts and upgradeResult keeps its previous value.
		if (service != null) {
			// Devices of type eight, or of type one with hardware eight, get neither the loading
			// dialog nor a download. upgradeResult still becomes 1.
			if (!(DeviceCommand.isTypeEight() || DeviceCommand.isTypeOneHardwareEight()))
				showLoading(getString(R.string.upgrade_firmware_download_title));
			if (AppMode.getBuildType() == 2)
				BluetoothConnection.getInstance().startRssiReading();
			int type = DeviceCommand.getDeviceType();
			int hardwareVersion = DeviceCommand.getHardwareVersion();
			int subType = DeviceCommand.getDeviceSubType();
			if (!DeviceCommand.isTypeEight() && !DeviceCommand.isTypeOneHardwareEight())
				FirmwareDownloader.downloadDfu(type, hardwareVersion, subType, AppPaths.internalSwrfDfu, dl);
			upgradeResult = 1;
		}
	}
	/**
	 * Confirming sets upgradeResult to 0 and closes the screen; cancelling leaves it open.
	 */
	protected void showExitDialog() {
		String message = getString(R.string.upgrade_firmware_alert);
		String confirm = getString(R.string.dialog_button_text_ok);
		AlertDialogFragment.newAlert(getSupportFragmentManager(), message, confirm).setListener(
				new AlertDialogFragment.AlertListener() {
					@Override
					public void onConfirm(AlertDialogFragment alert, boolean isChecked) {
						upgradeResult = 0;
						finish();
					}
					@Override
					public void onCancel(AlertDialogFragment alert) {
					}
					@Override
					public void onCheckChanged(AlertDialogFragment alert, boolean isChecked) {
					}
				});
	}
	/**
	 * Either button closes the screen, and upgradeResult keeps -3.
	 */
	protected void showFailedDialog() {

		String message = getString(R.string.upgrade_firmware_failed_content);
		String confirm = getString(R.string.dialog_button_text_ok);
		AlertDialogFragment.newAlert(getSupportFragmentManager(), message, confirm).setListener(
				new AlertDialogFragment.AlertListener() {
					@Override
					public void onConfirm(AlertDialogFragment alert, boolean isChecked) {
						finish();
					}
					@Override
					public void onCancel(AlertDialogFragment alert) {
						finish();
					}
					@Override
					public void onCheckChanged(AlertDialogFragment alert, boolean isChecked) {
					}
				});
	}
	private void updateRssi(int rssi) {
		rssiLabel.setText(rssi + " dBm");
		// Maps signal strength to five icon levels in 10 dBm steps. For example, -65 dBm is below
		// -60 but at least -70, so it shows level 2. Anything under -80 shows level 0.
		int rssiLevel = 0;
		if (rssi >= -50)
			rssiLevel = 4;
		else if (rssi >= -60)
			rssiLevel = 3;
		else if (rssi >= -70)
			rssiLevel = 2;
		else if (rssi >= -80)
			rssiLevel = 1;
		switch (rssiLevel) {
		case 0: {
			rssiIcon.setImageResource(R.mipmap.rssi0);
			break;
		}
		case 1: {
			rssiIcon.setImageResource(R.mipmap.rssi1);
			break;
		}
		case 2: {
			rssiIcon.setImageResource(R.mipmap.rssi2);
			break;
		}
		case 3: {
			rssiIcon.setImageResource(R.mipmap.rssi3);
			break;
		}
		case 4: {
			rssiIcon.setImageResource(R.mipmap.rssi4);
			break;
		}
		}
	}
	@Override
	public void onRssiRead(int rssi) {
		if (AppMode.getBuildType() == 2)
			updateRssi(rssi);
	}
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			onBackPressed();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BLECoreService service = CoreServiceConnection.getInstance().getService();
		if (service != null) {
			// The RSSI timer is stopped here only while the service is still available.
			BluetoothConnection.getInstance().stopRssiTimer();
			service.removeListener(this);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// RSSI reading stops while the screen is hidden and restarts in onResume, in every build
		// type.
		BluetoothConnection.getInstance().stopRssiReading();
	}
	@Override
	public void onResume() {
		super.onResume();
		BluetoothConnection.getInstance().startRssiReading();
	}
}
