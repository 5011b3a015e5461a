/*
 * Runs a callback off the main thread as an AsyncTask: doInBackground asks isReady and calls
 * execute only when it answers true. With a null callback the task does nothing.
 */
package com.evrotro.app;

import android.os.AsyncTask;

import com.evrotro.app.util.Logger;

class AsyncCaller extends AsyncTask<Void, Void, Void> {

    private Callback callback = null;

    public interface Callback {
        Boolean isReady();
        void execute();
    }

    public AsyncCaller(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Logger.debugLog("AsyncCaller", "doInBackground:" + (this.callback != null));
        if (this.callback != null) {
            // When isReady is false, execute is skipped and the task ends without retrying.
            if (this.callback.isReady()) {
                this.callback.execute();
            }
        }
        return null;
    }
}
