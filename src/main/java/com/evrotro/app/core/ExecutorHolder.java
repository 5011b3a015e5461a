package com.evrotro.app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {
    private static ExecutorHolder instance = null;
    private ExecutorService executor = null;

    public static synchronized ExecutorHolder getInstance() {
        if (instance == null) {
            instance = new ExecutorHolder();
        }
        return instance;
    }

    public synchronized ExecutorService getExecutor() {
        if (executor == null) {
            // One thread: BLE write flushes queued from two places must not run at once.
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }
}
