/*
 * Scans for nearby Bluetooth devices, lists the matching ones with their signal strength, and
 * opens the next screen for the device the user picks. The base class drives setup through
 * initViews, initData, setupListeners and afterCreate. Each of these returns early when a
 * connection already exists, so afterCreate can finish and go home instead. afterCreate works
 * through the Bluetooth-enabled, location-permission and location-service checks, then starts the
 * scanner, whose onDeviceFound callbacks fill the devices list shared with the adapter. The
 * scanning and animating flags record what is running, so pause, resume, device click and destroy
 * can stop or restart the scan and the rotating pointer.
 */
package com.evrotro.app.ui.main.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koofy.evrotro.R;
import com.nineoldandroids.animation.ObjectAnimator;
import com.evrotro.app.util.ByteConverter;
import com.evrotro.app.util.Logger;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.modules.bluetooth.BluetoothConnection;
import com.evrotro.app.modules.bluetooth.BluetoothScanner;
import com.evrotro.app.service.BLECoreService;
import com.evrotro.app.service.CoreServiceConnection;
import com.evrotro.app.ui.Navigator;
import com.evrotro.app.ui.base.BaseActivity;
import com.evrotro.app.ui.main.adapter.BluetoothDeviceAdapter;
import com.evrotro.app.widgets.SuperImageButton;
import com.evrotro.app.widgets.divider.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

public class BLEScanActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, BluetoothScanner.ScanCallback, BluetoothDeviceAdapter.OnDeviceClickListener {
	/**
	 * Static so the nested static receiver can log under the same tag.
	 */
	protected static final String TAG = "SW->" + BLEScanActivity.class.getSimpleName();

	/**
	 * Registered in setupListeners and unregistered in onDestroy, so it answers pairing requests
	 * only while this screen exists.
	 */
	public static class PairingRequest extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				Logger.debugLog(TAG, "onReceive -> android.bluetooth.device.action.PAIRING_REQUEST");

				try {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					int pin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);
					Logger.debugLog(TAG, "pin=<hidden>");
					Logger.debugLog(TAG, "device name=" + device.getName());
					// confirm only a board's request, the system asks the user for any other device
					if (!ByteConverter.startsWithIgnoreCase(device.getName(), "Evrotro") && !ByteConverter.startsWithIgnoreCase(device.getName(), "HX")) {
						return;
					}

					// The pairing key is sent back as its decimal text, e.g. key 1234 becomes the
					// four bytes of "1234"; a missing key defaults to 0 and becomes "0".
					byte[] pinBytes = ("" + pin).getBytes("UTF-8");
					device.setPin(pinBytes);

					device.setPairingConfirmation(true);

				} catch (Exception e) {
					// Any failure here, such as a null device, is printed and swallowed so the
					// broadcast handler still returns normally.
					e.printStackTrace();
				}
			}
		}
	}

	protected BluetoothScanner scanner;
	protected PairingRequest pairingReceiver;

	protected SuperImageButton navAboutButton;
	protected RecyclerView deviceList;
	protected View scanPointer;
	protected ObjectAnimator rotationAnimator;
	protected List<BluetoothDevice> devices;
	protected BluetoothDeviceAdapter adapter;
	/**
	 * Stays true across onPause so onResume knows to restart the scan; it is cleared only where
	 * the scan is stopped for good (device click, destroy).
	 */
	protected boolean scanning;
	protected boolean animating;
	protected ImageView titleLogo;

	/**
	 * Shows the scan state line: dark blue "Scanning" on success, otherwise red, with a null error
	 * falling back to the permission text used by the permission-denied path.
	 */
	private void setScanStatus(boolean success, String error) {
		TextView statusView = (TextView) findViewById(R.id.tvScanning);
		if (success) {
			statusView.setTextColor(getResources().getColor(R.color.text_dark_blue));
			statusView.setText("Scanning");
		} else {
			statusView.setTextColor(getResources().getColor(R.color.text_std_red));
			statusView.setText(error == null ? "Location permission disabled" : error);
		}
	}

	@Override
	public void onDeviceClick(int position) {
		Logger.debugLog(TAG, "position=" + position);

		if (animating) {
			rotationAnimator.end();
			animating = false;
		}
		if (scanning) {
			scanner.stopScan();
			scanning = false;
		}

		Logger.debugLog(TAG, "list=" + devices.size());
		if (!devices.isEmpty()) {
			// position comes from the adapter row, which indexes the same list instance the
			// adapter displays.
			BluetoothDevice device = devices.get(position);
			Logger.debugLog(TAG, "device name=" + device.getName());
			// Build type 4 also writes device info to the log and opens the terminal, 3 opens the
			// factory screen, and any other value opens home; each receives the chosen device's
			// name and address.
			if (AppMode.getBuildType() == 4) {
				Logger.writeLine(Logger.buildDeviceInfo(getApplicationContext()));
				Navigator.startTerminalWithDevice(this, device.getName(), device.getAddress());
			} else if (AppMode.getBuildType() == 3) {
				Navigator.startFactoryWithDevice(this, device.getName(), device.getAddress());
			} else {
				Navigator.startHomeWithDevice(this, device.getName(), device.getAddress());
			}
			finish();
		}
	}

	@Override
	public void onDeviceFound(BluetoothDevice device, int rssi) {
		// BluetoothDevice equality compares addresses, so a device seen again is skipped and its
		// first RSSI reading is the one kept.
		if (devices.indexOf(device) == -1) {
			if (isEvrotroDevice(device)) {
				adapter.putRssi(device.getAddress(), rssi);
				devices.add(device);
				Logger.debugLog(TAG, "add device name=" + device.getName());

				// The list change is announced on the UI thread, since the adapter's views may
				// only be touched there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// Reset first so onDestroy skips unregistering when setup returns early and no receiver
		// was created.
		pairingReceiver = null;

		// if already connected, just exit
		if (BluetoothConnection.getInstance().isConnected()) {
			return;
		}

		// On the early-return path no views are bound, and afterCreate must finish the activity
		// before anything uses them.
		setContentView(R.layout.activity_ble_scan);

		navAboutButton = (SuperImageButton) findViewById(R.id.btnNavAbout);
		deviceList = (RecyclerView) findViewById(R.id.rvBLEDeviceList);
		scanPointer = findViewById(R.id.vgScanPointer);
		scanning = false;
		animating = false;
		titleLogo = (ImageView) findViewById(R.id.ivScanTitleLogo);
	}

	protected boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Either the network or the GPS provider being on counts as location enabled.
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	protected boolean isEvrotroDevice(BluetoothDevice device) {
		// mode 4 accepts any device
		boolean allow = (AppMode.getBuildType() == 4);

		if (!allow && !TextUtils.isEmpty(device.getName())) {
			// allow only Evrotro and HX devices
			allow = (ByteConverter.startsWithIgnoreCase(device.getName(), "Evrotro") || ByteConverter.startsWithIgnoreCase(device.getName(), "HX"));
		}

		return allow;
	}

	protected void openLocationSettings() {
		// Request code 2 brings the user back through onActivityResult, which rechecks the
		// location state.
		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// if already connected, just exit
		if (BluetoothConnection.getInstance().isConnected()) {
			return;
		}

		// The adapter holds this list by reference, so adding to it and notifying the adapter is
		// how rows appear.
		devices = new ArrayList<>();
		adapter = new BluetoothDeviceAdapter(devices);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		deviceList.addItemDecoration(new DividerDecoration(LinearLayoutManager.VERTICAL, android.R.color.transparent, R.dimen.std_view_margin));
		deviceList.setHasFixedSize(true);
		deviceList.setLayoutManager(linearLayoutManager);
		deviceList.setAdapter(adapter);

		// One full turn of the pointer every 2500 ms, repeating with no end until ended
		// explicitly.
		rotationAnimator = ObjectAnimator.ofFloat(scanPointer, "rotation", 0f, 359f);
		rotationAnimator.setInterpolator(new LinearInterpolator());
	    rotationAnimator.setDuration(2500);
		rotationAnimator.setRepeatCount(Animation.INFINITE);
		rotationAnimator.setRepeatMode(Animation.RESTART);
	}

	@Override
	protected void setupListeners(Bundle savedInstanceState) {
		// if already connected, just exit
		if (BluetoothConnection.getInstance().isConnected()) {
			return;
		}

		// The scanner is shared, and setting this activity as listener routes its onDeviceFound
		// calls here.
		scanner = BluetoothScanner.getInstance();
		scanner.setListener(this);

		adapter.setOnDeviceClickListener(this);
		navAboutButton.setOnClickListener(this);
		titleLogo.setOnLongClickListener(this);

		// for pairing request from BT devices
		IntentFilter pairingFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
		pairingReceiver = new PairingRequest();
		registerReceiver(pairingReceiver, pairingFilter);
	}

	@Override
	protected void afterCreate(Bundle state) {
		if (AppMode.isHxBuild() == 1 && titleLogo != null) {
			titleLogo.setVisibility(View.INVISIBLE);
		}

		// if already connected, go home and exit
		if (BluetoothConnection.getInstance().isConnected()) {
			// Views and data were never set up on this path, so the activity leaves before
			// reaching the scan code below.
			finish();
			Navigator.startHome(this);
			return;
		}

    	BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    	BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    	if (bluetoothAdapter == null) {
    		// With no adapter, only a hint is shown; no scan starts and both flags stay false.
    		showToastRes(R.string.ble_unsupported_hint);
    		Logger.debugLog(TAG, "no BLE");
		} else {
			if (!bluetoothAdapter.isEnabled()) {
				// request enable for Bluetooth
		        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        // Request code 1 is answered in onActivityResult, which reruns this method when
		        // the user agrees.
		        startActivityForResult(enableIntent, 1);
		        Logger.debugLog(TAG, "BLE not enabled");
			} else {
				// BLE is enabled, scan immediately
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
		            // Android M Permission check
		            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
		                    != PackageManager.PERMISSION_GRANTED) {
		                // This code 1 comes back through onRequestPermissionsResult, a separate
		                // callback from the enable request's code 1, so the two do not collide.
		                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		            } else {
		            	if (!isLocationEnabled()) {
		            		openLocationSettings();
		            	}
		            }
		        }

		        // The permission and settings requests above complete later, so the list is
		        // cleared and the scan starts whichever branch ran.
		        devices.clear();
				scanner.startScan(this);
		    	scanning = true;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A refused enable request leaves the screen without a scan.
		if (requestCode == 1) {
			// bluetooth is enabled
			if (resultCode == RESULT_OK) {
				// scan immediately, after the same permission and location checks as at the start
				afterCreate(null);
			}
		}

		if (requestCode == 2) {
			// check location service state from settings
        	if (!isLocationEnabled()) {
        		// The scan is not stopped here; the user only sees the red status and a long
        		// toast.
        		setScanStatus(false, "Location service is off");
        		Toast.makeText(this, "Location service is not on, Evrotro devices may not be discovered", Toast.LENGTH_LONG).show();
        		Logger.debugLog(TAG, "no location service");
        	}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == navAboutButton) {
			Navigator.startAbout(this, 1);
		}
	}

	@Override
	public void onDestroy() {
		// stop animation and scan
		if (animating) {
			rotationAnimator.end();
			animating = false;
		}
		if (scanning) {
			scanner.stopScan();
			scanning = false;
		}

		// Null when setupListeners returned early, since no receiver was registered then.
		if (pairingReceiver != null) {
			unregisterReceiver(pairingReceiver);
		}
		pairingReceiver = null;

		super.onDestroy();
	}

	@Override
	public boolean onLongClick(View view) {
		if (view == titleLogo) {
			// Repeated long presses after the first only show a toast, so openSession runs once
			// while logging is enabled.
			if (Logger.enabled) {
				showToast("Debug log is already enabled");
			} else {
				showToast("Enabling debug log...");
				Logger.openSession();
			}
		}

		// Returning false leaves the long click unconsumed.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debugLog(TAG, "onPause()");

		// The flags are deliberately left set so onResume restarts the animation and scan that
		// were running.
		if (animating) {
			rotationAnimator.end();
		}
		if (scanning) {
			scanner.stopScan();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setScanStatus(true, null);
                Toast.makeText(this, "Location permission granted for using Bluetooth", Toast.LENGTH_SHORT).show();

            	// check if location service turned on?
            	if (!isLocationEnabled()) {
            		openLocationSettings();
            	}
            } else {
            	setScanStatus(false, null);
                Toast.makeText(this, "Location permission not granted, Bluetooth is not accessible", Toast.LENGTH_LONG).show();
            }
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debugLog(TAG, "onResume()");

		// Found devices are dropped on every resume, so the list is rebuilt from fresh scan
		// results.
		devices.clear();
		adapter.notifyDataSetChanged();
		if (scanning) {
			scanner.startScan(this);
		}
		if (animating) {
			rotationAnimator.start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Any existing service connection is dropped when this screen becomes visible, before
		// scanning begins.
		BLECoreService service = CoreServiceConnection.getInstance().getService();
		if (service != null) {
			service.disconnect();
		}

		// animating is set on every start, so the following onResume starts the animator again as
		// well.
		rotationAnimator.start();
		animating = true;
	}
}
