/*
 * Process-wide singleton ServiceConnection that keeps the BLECoreService reached through its
 * LocalBinder. getService returns null before binding completes and again after the service
 * disconnects.
 */
package com.evrotro.app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class CoreServiceConnection implements ServiceConnection {
    protected static CoreServiceConnection instance;
    public final static String TAG =
            "SW->" + CoreServiceConnection.class.getSimpleName();

    public synchronized static CoreServiceConnection getInstance() {
        if (instance == null)
            instance = new CoreServiceConnection();
        return instance;
    }

    protected BLECoreService service;

    public BLECoreService getService() {
        return service;
    }

    private CoreServiceConnection() {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        // The cast holds only for a binder from BLECoreService in the same process.
        service = ((BLECoreService.LocalBinder) ibinder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
