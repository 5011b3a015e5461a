// Stand-in shadow of BluetoothAdapter: replaces the radio's legacy LE scan so a scan started by the app sees the stand-in Board (nothing while the adapter is off); the adapter starts switched on.
package standin.board;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class BoardAdapter extends ShadowBluetoothAdapter {

    {
        setState(BluetoothAdapter.STATE_ON);
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started && isEnabled()) {
            Board.get().advertise(this, callback);
        }
        return started;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
        Board.clear();
    }
}
