/*
 * Bound Android service that owns the Bluetooth connection and an optional session, forwards
 * commands from bound clients to them, and relays their callbacks to every registered Listener. A
 * client gets the instance through LocalBinder, registers a Listener, then calls connect or
 * connectDevice; until a connection exists, bluetooth is null and each send or write method does
 * nothing. Connection callbacks fan out to listeners in registration order. onDisconnected closes
 * and drops the connection, while onBtConnected and onBtDisconnected start and stop the session
 * when one is set.
 */
package com.evrotro.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evrotro.app.util.Logger;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.modules.bluetooth.BluetoothConnection;
import com.evrotro.app.modules.bluetooth.BluetoothSession;
import com.evrotro.app.modules.bluetooth.DeviceCommand;

import java.util.ArrayList;
import java.util.List;

public class BLECoreService extends Service  implements BluetoothConnection.ConnectionListener, BluetoothSession.SessionListener {
    protected final static String TAG = "SW->" + BLECoreService.class.getSimpleName();

    IBinder binder = new LocalBinder();
    /**
     * Plain ArrayList created in onCreate and walked by every callback, so a listener that adds or
     * removes listeners from inside a callback throws ConcurrentModificationException.
     */
    protected List<Listener> listeners;
    /**
     * Empty until connectDevice stores the address it is asked to connect to.
     */
    protected String deviceAddress = "";

    public BluetoothConnection bluetooth = null;
    public BluetoothSession session = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than at declaration; Android calls onCreate before onBind, so bound
        // clients always find the list ready.
        listeners = new ArrayList<Listener>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts down the connection and stops the session so neither outlives the service.
        this.disconnect();
    }

    public class LocalBinder extends Binder {
        public BLECoreService getService() {
            return BLECoreService.this;
        }
    }

    public interface Listener {
        void onServicesDiscovered();

        void onDisconnected();

        void onConnected();

        void onDataReceived(byte[] data);

        void onDashboardData(byte[] data);

        void onTxQueueChanged(int remaining);

        void onCodeReceived(int code);

        void onErrorCode(int code);

        void onRssiRead(int rssi);
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // bluetooth
    // ///////////////////////////////////////////////////////////////////////////
    public boolean connect(String address) {
        // Mode 0 is the default connection mode passed through to BluetoothConnection.connect.
        return connectDevice(address, 0);
    }

    public boolean connectDevice(String address, int connectionMode) {
        this.deviceAddress = address;
        // The shared connection object is fetched on every call, and its listener is pointed back
        // at this service each time.
        bluetooth = BluetoothConnection.getInstance();
        bluetooth.setConnectionListener(this);
        bluetooth.initBluetooth();
        // short pause after initialising before connecting
        try {
            // Blocks the calling thread for 200 ms; an interrupt is only printed, and the connect
            // attempt still goes ahead.
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return bluetooth.connect(deviceAddress, connectionMode);
    }

    public void disconnect() {
        Logger.logError(TAG, "disconnect()");
        // The bluetooth field is kept here; it is closed and cleared later by the onDisconnected
        // callback.
        if (bluetooth != null)
            bluetooth.disconnect();

        if (session != null)
            session.stop();
        session = null;
    }

    public void startUpgrade(boolean fromConfig) {
        if (bluetooth != null)
            bluetooth.startUpgrade();
    }

    public void sendCommand(String data) {
        if (bluetooth != null) {
            bluetooth.sendTextCommand(data);
        }
    }

    public void requestLink() {
        if (bluetooth != null) {
            bluetooth.querySoftwareVersion();
        }
    }

    public void enableNotifications(boolean isRealTime) {
        if (bluetooth != null)
            bluetooth.setCommandMode(isRealTime);
    }

    public void sendLine(String data) {
        if (bluetooth != null)
            bluetooth.writeDashboard(data);
    }

    public void send(String data) {
        // in these modes the data goes through the session instead of the connection
        if (DeviceCommand.isTypeEight() && (AppMode.getBuildType() == 1 || AppMode.getBuildType() == 2)) {
            if (this.session != null) {
                // Data is queued only when the session reports state 3, but the upgrade start runs on
                // every call while a session exists.
                if (this.session.getState() == 3)
                    this.session.sendMessage(data);
                this.session.startUpgrade();
            }
        } else {
            // Outside those modes, data goes to the connection. In those modes, with no session,
            // the data is dropped without error.
            if (bluetooth != null)
                bluetooth.onUserCommand(data);
        }
    }

    public void writeRaw(byte[] data, int retries, int intervalMs) {
        if (bluetooth != null)
            bluetooth.queueWriteData(data, retries, intervalMs);
    }

    public void writeData(byte[] data) {
        if (bluetooth != null) {
            bluetooth.sendCommand(data);
        }
    }

    public void writeBinary(byte[] data) {
        if (bluetooth != null)
            bluetooth.writeDashboardBytes(data);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // callbacks
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onBtStateChanged(int state) {
        // Connection state changes reach listeners through onCodeReceived, the same method used
        // for received codes, so listeners cannot tell the two apart.
        for (Listener l : listeners)
            l.onCodeReceived(state);
    }

    @Override
    public void onBtErrorCode(int level) {
        for (Listener l : listeners)
            l.onErrorCode(level);
    }

    /**
     * Raw data is ignored here; listeners get data only through onDataReceived and
     * onDashboardData.
     */
    @Override
    public void onBtData(byte[] buf) {
    }

    /**
     * Listeners' onConnected is fired from onVersionRead instead, once the device version has been
     * read.
     */
    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
        Logger.logError(TAG, "onBLEDisconnected()");
        for (Listener l : listeners)
            l.onDisconnected();
        // Listeners are told first and the connection is closed afterwards. Once the field is
        // null, every send method does nothing until connect is called again.
        bluetooth.close();
        bluetooth = null;
    }

    @Override
    public void onServicesReady() {
        for (Listener l : listeners)
            l.onServicesDiscovered();
    }

    @Override
    public void onVersionRead() {
        for (Listener l : listeners)
            l.onConnected();
    }

    @Override
    public void onRssiRead(int rssi) {
        for (Listener l : listeners) {
            l.onRssiRead(rssi);
        }
    }

    @Override
    public void onErrorCode(int code) {
        for (Listener l : listeners)
            l.onErrorCode(code);
    }

    @Override
    public void onTxQueueChanged(int size) {
        for (Listener l : listeners)
            l.onTxQueueChanged(size);
    }

    @Override
    public void onBtConnected() {
        // The session starts only when the link-level connection reports it is up.
        if (this.session != null)
            this.session.start();
    }

    @Override
    public void onBtDisconnected() {
        if (this.session != null)
            this.session.stop();

        // After this, a send in the session modes drops its data until a new session is assigned.
        this.session = null;
    }

    @Override
    public void onCodeReceived(int code) {
        for (Listener l : listeners)
            l.onCodeReceived(code);
    }

    @Override
    public void onDashboardData(byte[] buf) {
        for (Listener l : listeners)
            l.onDashboardData(buf);
    }

    @Override
    public void onDataReceived(byte[] buf) {
        for (Listener l : listeners)
            l.onDataReceived(buf);
    }

}
