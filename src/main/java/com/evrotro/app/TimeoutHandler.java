/*
 * A restartable one-shot timer. scheduleDelay cancels any pending AsyncCaller, stores the delay
 * and listener, and starts a new AsyncCaller on a single-thread executor with this object as its
 * callback. isReady sleeps for the stored delay, and execute calls the listener only if one is
 * still set, which is why cancel clears the listener before cancelling the task. post hands
 * runnables to a Handler on the main looper.
 */
package com.evrotro.app;

import android.os.Handler;
import android.os.Looper;

import com.evrotro.app.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * a restartable timeout
 */
class TimeoutHandler implements AsyncCaller.Callback {
    @Override
    public Boolean isReady() {
        Logger.writeToFile("timeoutHandler", "onDelay:" + delayMillis);
        return sleepMillis(delayMillis);
    }

    @Override
    public void execute() {
        if (callback != null) {
            callback.onTimeout();
        }
    }

    protected ExecutorService executor = null;
    private long delayMillis = 0;

    public TimeoutHandler() {
        handler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
    }

    public interface TimeoutListener {
        void onTimeout();
    }

    private TimeoutListener callback = null;
    private Handler handler = null;

    /**
     * Returns true after a full sleep and false when the sleep is interrupted.
     */
    public Boolean sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
        }
        return false;
    }

    public void scheduleDelay(long delay, TimeoutHandler.TimeoutListener cb) {
        if (delayTask != null) {
            delayTask.cancel(true);
        }
        delayMillis = delay;
        callback = cb;
        delayTask = startDelayTask();
    }

    public final void post(Runnable r) {
        handler.post(r);
    }

    public void cancel() {
        callback = null;
        if (delayTask != null) {
            delayTask.cancel(true);
            delayTask = null;
        }
    }

    protected AsyncCaller delayTask = null;

    protected AsyncCaller startDelayTask() {
        AsyncCaller acl = new AsyncCaller(this);
        acl.executeOnExecutor(executor);
        return acl;
    }
}
