/*
 * At process start, stores the application context in AppContextHolder and binds BLECoreService
 * through the shared CoreServiceConnection. BIND_AUTO_CREATE creates the service if it is not
 * already running, so it exists while the binding holds.
 */
package com.evrotro.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evrotro.app.core.AppContextHolder;
import com.evrotro.app.service.BLECoreService;
import com.evrotro.app.service.CoreServiceConnection;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.getInstance().init(getApplicationContext());
        bindService(new Intent(getApplicationContext(), BLECoreService.class), CoreServiceConnection.getInstance(), Context.BIND_AUTO_CREATE);
    }
}
