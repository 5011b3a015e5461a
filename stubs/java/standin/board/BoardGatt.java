// Stand-in shadow of BluetoothGatt: replaces the Bluetooth stack's GATT client by handing every app operation to the stand-in Board.
package standin.board;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/**
 * Connection events, MTU, discovery, reads and RSSI answer on the main looper; a write is taken at
 * once (its bytes copied) and completes at once on the writer's thread, as write-without-response
 * does; the board then handles it on the main looper.
 */
@Implements(BluetoothGatt.class)
public class BoardGatt extends ShadowBluetoothGatt {
    @RealObject BluetoothGatt gatt;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        Board.get().attach(this);
    }

    @Implementation
    @Override
    protected boolean connect() {
        Board.get().attach(this);
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        Board.get().detach(this, 0);
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        Board.get().detach(this, -1);
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        Board.get().post(this, () -> getGattCallback().onMtuChanged(gatt, Math.min(mtu, 517), BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        Board.get().post(this, () -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return Board.get().services;
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService s : Board.get().services) {
            if (s.getUuid().equals(uuid)) {
                return s;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        // Both arguments are ignored and true is returned with nothing registered, whereas
        // Android's BluetoothGatt registers the app for notifications of that characteristic.
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        byte[] v = d.getValue();
        UUID c = d.getCharacteristic().getUuid();
        if (v != null && v.length > 0 && v[0] != 0) {
            Board.get().cccd.add(c);
        } else {
            Board.get().cccd.remove(c);
        }
        // onDescriptorWrite is called directly on the caller's thread before writeDescriptor
        // returns, whereas Android delivers it later on another thread.
        getGattCallback().onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        // The reply is the characteristic's current local value rather than one read from a remote
        // device, and no onCharacteristicRead is sent when that value is null.
        Board.get().post(this, () -> {
            byte[] v = c.getValue();
            if (v != null) {
                getGattCallback().onCharacteristicRead(gatt, c, v, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        Board b = Board.get();
        if (b.link != this) {
            return false;
        }
        byte[] v = c.getValue().clone();
        b.post(this, () -> b.onWrite(c.getUuid(), v));
        // onCharacteristicWrite runs on the writer's thread before writeCharacteristic returns,
        // whereas Android delivers it later on another thread.
        getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        Board b = Board.get();
        b.post(this, () -> getGattCallback().onReadRemoteRssi(gatt, b.rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }
}
