/*
 * Holds one Android Context in an eagerly created singleton; getContext returns null until init is
 * called, and each init replaces the stored one.
 */
package com.evrotro.app.core;

import android.content.Context;

public class AppContextHolder {
    private static final AppContextHolder instance = new AppContextHolder();
    private Context context = null;

    public static AppContextHolder getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
