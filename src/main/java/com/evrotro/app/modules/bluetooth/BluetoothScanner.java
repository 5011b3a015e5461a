/*
 * Process-wide singleton that runs a legacy BLE scan and passes each device it finds, with its
 * RSSI, to one registered ScanCallback. startScan looks up the adapter, waits about 100 ms on the
 * shared executor, then starts the scan from onPostExecute. stopScan uses the adapter that
 * startScan stored, so it depends on startScan having run first.
 */
package com.evrotro.app.modules.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.evrotro.app.core.ExecutorHolder;

public class BluetoothScanner implements BluetoothAdapter.LeScanCallback {

    protected static final String TAG = "SW->" + BluetoothScanner.class.getSimpleName();
    private static BluetoothScanner instance;
    private BluetoothAdapter bluetoothAdapter;
    protected ScanCallback listener;
    private boolean scanWanted = false;

    private BluetoothScanner() {

    }

    public static synchronized BluetoothScanner getInstance() {
        if (instance == null) {
            instance = new BluetoothScanner();
        }
        return instance;
    }

    public void startScan(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        scanWanted = true;

        // The sleep runs off the UI thread, while startLeScan is called from onPostExecute, which
        // runs on the main thread, unless stopScan came first.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SystemClock.sleep(100);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (scanWanted) {
                    bluetoothAdapter.startLeScan(BluetoothScanner.this);
                }
            }
        }.executeOnExecutor(ExecutorHolder.getInstance().getExecutor());
    }

    /**
     * Only one listener is kept, so a new one replaces the old. Setting null drops results while
     * the scan keeps running.
     */
    public void setListener(ScanCallback listener) {
        this.listener = listener;
    }

    public void stopScan() {
        scanWanted = false;
        bluetoothAdapter.stopLeScan(BluetoothScanner.this);
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // The scan record bytes are discarded, and only the device and its RSSI reach the
        // listener.
        if (bluetoothDevice != null && listener != null) {
            listener.onDeviceFound(bluetoothDevice, rssi);
        }
    }

    public interface ScanCallback {
        void onDeviceFound(BluetoothDevice bleDevice, int rssi);
    }

}
