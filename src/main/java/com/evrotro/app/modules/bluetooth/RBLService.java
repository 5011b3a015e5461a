/*
 * Android bound service that turns BLE GATT callback events into app-wide broadcast Intents, each
 * tagged with a plain string action. gattCallback receives connection, service discovery, RSSI and
 * characteristic events, and forwards each one through broadcastAction, broadcastRssi or
 * broadcastCharacteristic. Any payload goes into the EXTRA_DATA extra. Clients bind through
 * LocalBinder, and unbinding calls close, which releases the shared bluetoothGatt handle.
 */
package com.evrotro.app.modules.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evrotro.app.util.Logger;

import java.util.UUID;

public class RBLService extends Service {
    private static final String TAG = "SW->" + RBLService.class.getSimpleName();
    /**
     * Of these three UUIDs, only RX_CHARACTERISTIC_UUID is compared in this file, to decide
     * whether a broadcast carries the characteristic bytes.
     */
    public final static UUID TX_CHARACTERISTIC_UUID = UUID.fromString("713d0003-503e-4c75-ba94-3148f18d941e");
    public final static UUID RX_CHARACTERISTIC_UUID = UUID.fromString("713d0002-503e-4c75-ba94-3148f18d941e");
    public final static UUID SERVICE_UUID = UUID.fromString("713d0000-503e-4c75-ba94-3148f18d941e");
    private final IBinder binder = new LocalBinder();
    /**
     * Set by onConnectionStateChange when a link connects, which then starts service discovery on
     * it, and used by close, which releases it and resets it to null.
     */
    private BluetoothGatt bluetoothGatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] chValue = characteristic.getValue();

            // A null value sends nothing, but an empty array is still broadcast.
            if (chValue != null) {
                Logger.logError(TAG, "onCharacteristicChanged received: chValue.length= " + chValue.length);
                broadcastCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // 0 is BluetoothGatt.GATT_SUCCESS, so a failed read sends no broadcast and logs
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            // Connection is broadcast before discovery starts, so ACTION_GATT_SERVICES_DISCOVERED
            // always arrives later, through onServicesDiscovered. The status argument is not
            // checked, and intermediate states such as connecting are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                RBLService.this.bluetoothGatt = bluetoothGatt;
                RBLService.this.broadcastAction("ACTION_GATT_CONNECTED");
                Log.i(TAG, "Connected to GATT server.");
                Log.i(TAG, "Attempting to start service discovery:" +
                        RBLService.this.bluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                RBLService.this.broadcastAction("ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The RSSI travels as a decimal string, so -67 arrives as the String extra "-67"
                // and not as an int.
                broadcastRssi("ACTION_GATT_RSSI", rssi);
            } else {
                Log.w(TAG, "onReadRemoteRssi received: " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                RBLService.this.broadcastAction("ACTION_GATT_SERVICES_DISCOVERED");

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
    };

    private void broadcastAction(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastRssi(String action, int rssi) {
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_DATA", String.valueOf(rssi));
        sendBroadcast(intent);
    }

    private void broadcastCharacteristic(String action,
                                         BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        Intent intent = new Intent(action);

        // Only the RX characteristic attaches its raw byte[]. Other characteristics broadcast the
        // action with no EXTRA_DATA, so receivers must allow for a missing extra.
        if (RX_CHARACTERISTIC_UUID.equals(bluetoothGattCharacteristic.getUuid())) {
            intent.putExtra("EXTRA_DATA", bluetoothGattCharacteristic.getValue());
        }
        sendBroadcast(intent);
    }

    /**
     * Setting the field to null after closing makes a second close a no-op.
     */
    public void close() {
        if (this.bluetoothGatt != null) {
            this.bluetoothGatt.close();
            this.bluetoothGatt = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once every client has unbound, so the GATT link is released as
        // soon as nobody holds the binder.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Has no members of its own; onBind returns the same instance to every client.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }
    }
}
