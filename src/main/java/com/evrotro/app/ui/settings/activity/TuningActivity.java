/*
 * Lets the user tune three device values (power, acceleration and responsiveness) with sliders,
 * and sends them to the connected device through the BLE service. Each value is kept in three
 * forms: a float clamped to its min/max range, an integer slider progress from 0 to 100, and a
 * two-decimal string that is compared and sent. On start the sliders are seeded from
 * HomeActivity.pid2 or from the hard-coded defaults, and "pid2" is requested. The reply sets the
 * current values and triggers a "pid2d" request, whose reply replaces the defaults. User changes
 * set pendingWrite, and a back press sends one "pid2=" command.
 */
package com.evrotro.app.ui.settings.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gc.materialdesign.views.Slider;
import com.koofy.evrotro.R;
import com.evrotro.app.util.Logger;
import com.evrotro.app.util.ByteUtils;
import com.evrotro.app.modules.bluetooth.BluetoothPidCodec;
import com.evrotro.app.service.BLECoreService;
import com.evrotro.app.service.CoreServiceConnection;
import com.evrotro.app.ui.base.BaseActivity;
import com.evrotro.app.ui.main.activity.HomeActivity;
import com.evrotro.app.widgets.SuperImageButton;

public class TuningActivity extends BaseActivity implements View.OnClickListener, Slider.OnValueChangedListener,
		BLECoreService.Listener {
	protected static final String TAG = "SW->" + TuningActivity.class.getSimpleName();
	protected BLECoreService bleService;
	protected SuperImageButton backButton;
	private RadioButton defaultRadio;
	private boolean defaultChecked;
	private TextView powerLabel;
	private TextView accelerationLabel;
	private TextView responsivenessLabel;
	private Slider powerSlider;
	private Slider accelerationSlider;
	private Slider responsivenessSlider;
	/**
	 * Two-decimal strings of the current values. They are refreshed whenever a value changes,
	 * compared by isDefault and writeDevicePid2, and sent as they are in the "pid2=" command.
	 */
	private String powerPid;
	private String accelerationPid;
	private String responsivenessPid;
	private float powerValue;
	private float accelerationValue;
	private float responsivenessValue;
	/**
	 * Last values read from or sent to the device. writeDevicePid2 skips sending while the current
	 * strings still match these.
	 */
	private float savedPower;
	private float savedAcceleration;
	private float savedResponsiveness;
	/**
	 * Slider positions on a 0 to 100 scale, mapped linearly from the float values over each
	 * min/max range.
	 */
	private int powerProgress;
	private int accelerationProgress;
	private int responsivenessProgress;
	/**
	 * Values held before the default radio switched to the defaults, so that unchecking it can
	 * restore them. They are meaningful only once backupTaken is set.
	 */
	private float backupPower;
	private float backupAcceleration;
	private float backupResponsiveness;
	private boolean backupTaken;
	/**
	 * Set once device values have been applied from a "pid2" reply or written to the device. While
	 * set, later "pid2" replies do not overwrite the sliders.
	 */
	private boolean pid2Applied;
	/**
	 * Set when the device reports its defaults, so initData keeps the slider mid marks taken from
	 * those instead of the hard-coded ones.
	 */
	private boolean deviceReported;
	/**
	 * Set by any user change and cleared when the values are written. While it is false,
	 * writeDevicePid2 does nothing.
	 */
	private boolean pendingWrite;
	/**
	 * Hard-coded defaults, used until a "pid2d" reply replaces them. The min/max ranges are never
	 * changed.
	 */
	private float defaultPower = 3.0F;
	private float minPower = 2.0F;
	private float maxPower = 5.0F;
	private float defaultAcceleration = 7.5F;
	private float minAcceleration = 1.0F;
	private float maxAcceleration = 10.0F;
	private float defaultResponsiveness = 0.25F;
	private float minResponsiveness = 0.2F;
	private float maxResponsiveness = 0.4F;
	/**
	 * Clamps the value, maps it to a progress and moves the slider. Example: 3.0 gives (3.0 - 2.0)
	 * / (5.0 - 2.0) * 100 = 33.3, truncated to 33. A value outside 2 to 5 is first pinned to the
	 * nearest end.
	 */
	private void setPower(float power) {
		powerValue = power;
		if (powerValue < minPower)
			powerValue = minPower;
		else if (powerValue > maxPower)
			powerValue = maxPower;
		powerProgress = (int) ((powerValue - minPower) / (maxPower - minPower) * 100 + 0);
		powerSlider.setValue(powerProgress);
		powerSlider.invalidate();
		refreshPowerText();
	}
	/**
	 * Inverse of setPower, used for slider input; it does not move the slider. Example: progress
	 * 33 gives 33 * 3.0 / 100 + 2.0 = 2.99. The resulting string then no longer equals the one
	 * formatted from 3.0.
	 */
	private void setPowerProgress(int progress) {
		powerProgress = progress;
		powerValue = powerProgress + 0;
		powerValue = powerValue * (maxPower - minPower) / 100 + minPower;
		refreshPowerText();
	}
	// Sends the current values to the device unless they equal the last ones written.
	private static void writeDevicePid2(TuningActivity activity) {
		Logger.writeToFile(TAG, "writeDevicePid2->: 1");
		if (activity.pendingWrite) {
			Logger.writeToFile(TAG, "writeDevicePid2->: 2");
			// Before any device values are known there is nothing to compare with, so the write
			// goes ahead.
			if (activity.pid2Applied) {
				String xp = BluetoothPidCodec.formatFloat("%.2f", activity.savedPower);
				String xa = BluetoothPidCodec.formatFloat("%.2f", activity.savedAcceleration);
				String xr = BluetoothPidCodec.formatFloat("%.2f", activity.savedResponsiveness);
				// If nothing changed, pendingWrite stays set and no command is sent.
				if (xp.equals(activity.powerPid) && xa.equals(activity.accelerationPid)
						&& xr.equals(activity.responsivenessPid))
					return;
			}

			activity.pid2Applied = true;
			activity.pendingWrite = false;
			// The values just sent become the baseline for the next comparison.
			activity.savedPower = activity.powerValue;
			activity.savedAcceleration = activity.accelerationValue;
			activity.savedResponsiveness = activity.responsivenessValue;
			StringBuilder sb = new StringBuilder();
			sb.append("pid2=" + activity.powerPid);
			sb.append("," + activity.accelerationPid);
			sb.append("," + activity.responsivenessPid);
			// The command ends with CR LF, like the "pid2" and "pid2d" requests.
			sb.append("\r\n");
			activity.bleService.sendCommand(sb.toString());
			Logger.writeToFile(TAG, "writeDevicePid2->: " + sb.toString());
		}
	}
	/**
	 * Checking saves the current values as a backup and switches to the defaults, unless the
	 * values already are the defaults. Unchecking restores the backup if one was ever taken;
	 * otherwise the values stay as they are.
	 */
	private void applyDefault(boolean isDefault) {
		Logger.writeToFile(TAG, "set default=" + isDefault);
		if (isDefault) {
			if (!isDefault()) {
				Logger.writeToFile(TAG, "backup pid2=" + powerPid + "," + accelerationPid + ","
						+ responsivenessPid);
				backupTaken = true;
				backupPower = powerValue;
				backupAcceleration = accelerationValue;
				backupResponsiveness = responsivenessValue;
				powerValue = defaultPower;
				accelerationValue = defaultAcceleration;
				responsivenessValue = defaultResponsiveness;
			}
		} else if (backupTaken) {
			powerValue = backupPower;
			accelerationValue = backupAcceleration;
			responsivenessValue = backupResponsiveness;
			Logger.writeToFile(TAG, "restore pid2=" + powerValue + "," + accelerationValue + ","
					+ responsivenessValue);
		}
		// Going through the setters clamps the values, moves the sliders and refreshes the strings
		// that isDefault compares.
		setPower(powerValue);
		setAcceleration(accelerationValue);
		setResponsiveness(responsivenessValue);
		Logger.writeToFile(TAG, "current pid2=" + powerPid + "," + accelerationPid + "," + responsivenessPid);
		// The radio shows whether the values now match the defaults, not which toggle was
		// requested. Unchecking with no backup leaves the defaults in place, so the radio turns
		// checked again.
		updateDefaultState();
	}
	/**
	 * Clamps a device-reported default into range and moves the slider's mid mark to it. The
	 * current value is not changed.
	 */
	private void setDefaultPower(float power) {
		defaultPower = power;
		if (defaultPower < minPower)
			defaultPower = minPower;
		else if (defaultPower > maxPower)
			defaultPower = maxPower;
		updatePowerSliderMid();
		powerSlider.invalidate();
	}
	private void setAcceleration(float acc) {
		accelerationValue = acc;
		if (accelerationValue < minAcceleration)
			accelerationValue = minAcceleration;
		else if (accelerationValue > maxAcceleration)
			accelerationValue = maxAcceleration;
		accelerationProgress = (int) ((accelerationValue - minAcceleration)
				/ (maxAcceleration - minAcceleration) * 100 + 0);
		accelerationSlider.setValue(accelerationProgress);
		accelerationSlider.invalidate();
		refreshAccelerationText();
	}
	private void setDefaultAcceleration(float acc) {
		defaultAcceleration = acc;
		if (defaultAcceleration < minAcceleration)
			defaultAcceleration = minAcceleration;
		else if (defaultAcceleration > maxAcceleration)
			defaultAcceleration = maxAcceleration;
		updateAccelerationSliderMid();
		accelerationSlider.invalidate();
	}
	private void refreshPowerText() {
		powerPid = BluetoothPidCodec.formatFloat("%.2f", powerValue);
		// The label shows progress / 10, so progress 33 reads "3.3". This 0.0 to 10.0 scale
		// applies to all three labels and is not the value itself.
		powerLabel.setText(String.format("%.1f", powerProgress / 10D));
	}
	private void setResponsiveness(float resp) {
		responsivenessValue = resp;
		if (responsivenessValue < minResponsiveness)
			responsivenessValue = minResponsiveness;
		else if (responsivenessValue > maxResponsiveness)
			responsivenessValue = maxResponsiveness;
		responsivenessProgress = (int) ((responsivenessValue - minResponsiveness)
				/ (maxResponsiveness - minResponsiveness) * 100 + 0);
		responsivenessSlider.setValue(responsivenessProgress);
		responsivenessSlider.invalidate();
		refreshResponsivenessText();
	}
	private void setAccelerationProgress(int progress) {
		accelerationProgress = progress;
		accelerationValue = accelerationProgress + 0;
		accelerationValue = accelerationValue * (maxAcceleration - minAcceleration) / 100 + minAcceleration;
		refreshAccelerationText();
	}
	private void setDefaultResponsiveness(float resp) {
		defaultResponsiveness = resp;
		if (defaultResponsiveness < minResponsiveness)
			defaultResponsiveness = minResponsiveness;
		else if (defaultResponsiveness > maxResponsiveness)
			defaultResponsiveness = maxResponsiveness;
		updateResponsivenessSliderMid();
		responsivenessSlider.invalidate();
	}
	private void setResponsivenessProgress(int progress) {
		responsivenessProgress = progress;
		responsivenessValue = responsivenessProgress + 0;
		// Example: progress 25 gives 25 * 0.2 / 100 + 0.2, about 0.25.
		responsivenessValue = responsivenessValue * (maxResponsiveness - minResponsiveness) / 100 + minResponsiveness;
		refreshResponsivenessText();
	}
	private void refreshAccelerationText() {
		accelerationPid = BluetoothPidCodec.formatFloat("%.2f", accelerationValue);
		accelerationLabel.setText(String.format("%.1f", accelerationProgress / 10D));
	}
	private void updatePowerSliderMid() {
		int mid = (int) ((defaultPower - minPower) / (maxPower - minPower) * 100 + 0);
		powerSlider.setMid(mid);
	}
	private void updateAccelerationSliderMid() {
		int mid = (int) ((defaultAcceleration - minAcceleration)
				/ (maxAcceleration - minAcceleration) * 100 + 0);
		accelerationSlider.setMid(mid);
	}
	private void refreshResponsivenessText() {
		responsivenessPid = BluetoothPidCodec.formatFloat("%.2f", responsivenessValue);
		responsivenessLabel.setText(String.format("%.1f", responsivenessProgress / 10D));
	}
	private void updateResponsivenessSliderMid() {
		int mid = (int) ((defaultResponsiveness - minResponsiveness)
				/ (maxResponsiveness - minResponsiveness) * 100 + 0);
		responsivenessSlider.setMid(mid);
	}
	/**
	 * Compares the formatted strings rather than the floats, so any value that formats to the same
	 * two decimals as a default counts as default.
	 */
	private boolean isDefault() {
		String xp = BluetoothPidCodec.formatFloat("%.2f", defaultPower);
		String xa = BluetoothPidCodec.formatFloat("%.2f", defaultAcceleration);
		String xr = BluetoothPidCodec.formatFloat("%.2f", defaultResponsiveness);
		return xp.equals(powerPid) && xa.equals(accelerationPid)
				&& xr.equals(responsivenessPid);
	}
	private void updateDefaultState() {
		defaultChecked = isDefault();
		defaultRadio.setChecked(defaultChecked);
	}
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			onBackPressed();
		} else if (v == defaultRadio) {
			// The click toggles the stored flag rather than reading the radio. applyDefault and
			// updateDefaultState then decide what is shown, and pendingWrite is set even if no
			// value changed.
			if (defaultChecked) {
				defaultChecked = false;
			} else {
				defaultChecked = true;
			}
			applyDefault(defaultChecked);
			pendingWrite = true;
		}
	}
	@Override
	public void onConnected() {
	}
	@Override
	protected void initViews(Bundle state) {
		// The setters called from initData and from the receive callbacks dereference these views,
		// so they must be looked up first.
		setContentView(R.layout.activity_tuning);
		Logger.writeToFile(TAG, "initUI->: 1");
		backButton = findViewById(R.id.btnNavBack);
		defaultRadio = findViewById(R.id.radioDefaultButton);
		powerSlider = findViewById(R.id.seekBarPower);
		responsivenessSlider = findViewById(R.id.seekBarResponsiveness);
		accelerationSlider = findViewById(R.id.seekBarAcceleration);
		powerLabel = findViewById(R.id.tvSeekBarPower);
		responsivenessLabel = findViewById(R.id.tvSeekBarResponsiveness);
		accelerationLabel = findViewById(R.id.tvSeekBarAcceleration);
		Logger.writeToFile(TAG, "initUI->: 2");

	}
	@Override
	public void onValueChanged(Slider slider, int value) {
		Logger.writeToFile(TAG, "onValueChanged->: 1");
		// Slider values are progress from 0 to 100, turned back into floats by the matching
		// set*Progress method.
		if (slider == powerSlider) {
			setPowerProgress(value);
		} else if (slider == accelerationSlider) {
			setAccelerationProgress(value);
		} else if (slider == responsivenessSlider) {
			setResponsivenessProgress(value);
		}
		updateDefaultState();
		pendingWrite = true;
		// Publishes the new values to HomeActivity.pid2 and flags the change. The device itself is
		// written only on a back press.
		HomeActivity.pid2 = (powerPid + "," + accelerationPid + "," + responsivenessPid);
		HomeActivity.settingsChanged = true;
	}
	@Override
	public void onDataReceived(byte[] data) {
		String msg = new String(data);
		Logger.writeToFile(TAG, "onReceivedCommand->: " + ByteUtils.toPrintableAscii(data));
		// A "pid2d" reply carries the device defaults as three comma-separated numbers after "=".
		if (BluetoothPidCodec.isPid2d(msg)) {
			// The device reports its default values
			deviceReported = true;
			String pidStr = msg.split("=")[1].trim();
			setDefaultPower(BluetoothPidCodec.parseFirstCsvFloat(pidStr));
			setDefaultAcceleration(BluetoothPidCodec.parseSecondCsvFloat(pidStr));
			setDefaultResponsiveness(BluetoothPidCodec.parseThirdCsvFloat(pidStr));
			updateDefaultState();
		} else if (BluetoothPidCodec.isPid2(msg)) {
			// Only the first valid "pid2" reply is applied. After that, pid2Applied keeps later
			// replies from undoing the user's edits.
			if (!pid2Applied) {
				String pidStr = msg.split("=")[1].trim();
				if (BluetoothPidCodec.isThreeFieldCsv(pidStr)) {
					pid2Applied = true;
					savedPower = BluetoothPidCodec.parseFirstCsvFloat(pidStr);
					setPower(savedPower);
					savedAcceleration = BluetoothPidCodec.parseSecondCsvFloat(pidStr);
					setAcceleration(savedAcceleration);
					savedResponsiveness = BluetoothPidCodec.parseThirdCsvFloat(pidStr);
					setResponsiveness(savedResponsiveness);
					Logger.writeToFile(TAG, "device pid2=" + powerPid + "," + accelerationPid + ","
							+ responsivenessPid);
					updateDefaultState();
					// HomeActivity's copy is replaced and flagged only when it differs from what
					// the device reported.
					if (!HomeActivity.pid2.equals(powerPid + "," + accelerationPid + ","
							+ responsivenessPid)) {
						HomeActivity.pid2 = (powerPid + "," + accelerationPid + ","
								+ responsivenessPid);
						HomeActivity.settingsChanged = true;
					}

				}
				// Sent for every "pid2" reply that arrives while pid2Applied is false, whether or
				// not it held three fields.
				bleService.sendCommand("pid2d" + "\r\n");
			}
		}

	}
	@Override
	public void onDisconnected() {
	}
	@Override
	public void onTxQueueChanged(int remaining) {
	}
	@Override
	protected void initData(Bundle state) {
		Logger.writeToFile(TAG, "initData->: 1");
		bleService = CoreServiceConnection.getInstance().getService();
		// If the service is missing, no listener, slider values or request are set up.
		if (bleService != null) {
			bleService.addListener(this);
			if (!deviceReported) {
				Logger.writeToFile(TAG, "initData->: 2");
				updatePowerSliderMid();
				updateAccelerationSliderMid();
				updateResponsivenessSliderMid();
			}
			// A three-field HomeActivity.pid2 seeds the sliders until the device answers;
			// otherwise the defaults are shown.
			if ((!pid2Applied) && BluetoothPidCodec.isThreeFieldCsv(HomeActivity.pid2)) {
				Logger.writeToFile(TAG, "initData->: 3");
				setPower(BluetoothPidCodec.parseFirstCsvFloat(HomeActivity.pid2));
				setAcceleration(BluetoothPidCodec.parseSecondCsvFloat(HomeActivity.pid2));
				setResponsiveness(BluetoothPidCodec.parseThirdCsvFloat(HomeActivity.pid2));
				Logger.writeToFile(TAG, "saved pid2=" + powerPid + "," + accelerationPid + ","
						+ responsivenessPid);
			} else {
				Logger.writeToFile(TAG, "initData->: 4");
				setPower(defaultPower);
				setAcceleration(defaultAcceleration);
				setResponsiveness(defaultResponsiveness);

			}
			updateDefaultState();
			Logger.writeToFile(TAG, "initData->: 5");
			// Asks the device for its current values. The answer arrives in onDataReceived.
			bleService.sendCommand("pid2\r\n");
			Logger.writeToFile(TAG, "initData->: 6");
		}
	}
	@Override
	public void onDashboardData(byte[] data) {
	}
	@Override
	public void onServicesDiscovered() {
	}
	@Override
	public void onCodeReceived(int code) {
	}
	@Override
	protected void setupListeners(Bundle state) {
		Logger.writeToFile(TAG, "initListener->: 1");
		backButton.setOnClickListener(this);
		defaultRadio.setOnClickListener(this);
		powerSlider.setOnValueChangedListener(this);
		responsivenessSlider.setOnValueChangedListener(this);
		accelerationSlider.setOnValueChangedListener(this);
		Logger.writeToFile(TAG, "initListener->: 2");

	}
	@Override
	public void onErrorCode(int code) {
	}
	@Override
	protected void afterCreate(Bundle state) {
	}
	@Override
	public void onRssiRead(int rssi) {
	}
	@Override
	public void onBackPressed() {
		// Sends any pending changes before the screen closes.
		writeDevicePid2(this);
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters so the service stops calling into this closed screen.
		if (bleService != null) {
			bleService.removeListener(this);
		}

	}
}
