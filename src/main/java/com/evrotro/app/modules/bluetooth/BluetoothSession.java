/*
 * Singleton that owns a socket-based Bluetooth link, moves bytes between that socket and
 * DeviceController, and reports events to one SessionListener. connected() installs a
 * ConnectedThread, which reads the socket in a loop and passes each chunk to processRead.
 * processRead offers the raw bytes to DeviceController first, then assembles newline-terminated
 * text lines. Outgoing bytes from DeviceController return through onData into write, which sends
 * only while state is 3. All listener calls are posted to the main looper, and state is guarded by
 * this object's monitor.
 */
package com.evrotro.app.modules.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrotro.app.ui.main.activity.HomeActivity;
import com.evrotro.app.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothSession implements DeviceController.DeviceListener {
    protected static final String TAG = "SW->" + BluetoothSession.class.getSimpleName();
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothSession instance;
    private SessionListener listener;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceController dataRouter;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Read and written only under this object's lock; this file only ever sets it to 0 or 3,
     * through setState.
     */
    private int state;
    private boolean started = false;
    /**
     * Bound to the main looper, so events raised on the reader or connect thread reach the
     * listener on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds text across reads until a newline arrives. It is written by processRead on the reader
     * thread and cleared by start.
     */
    protected StringBuilder lineBuffer = new StringBuilder();

    private BluetoothSession() {
        dataRouter = DeviceController.getInstance();
    }

    public static synchronized BluetoothSession getInstance() {
        if (instance == null) {
            instance = new BluetoothSession();
        }
        return instance;
    }

    private synchronized void setState(int state) {
        Logger.debugLog(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;
    }

    /**
     * Same steps as notifyConnectionLost, so a failed connect attempt reaches the listener as
     * onConnectionLost and not as onError.
     */
    private void connectionFailed() {
        // 0: not connected
        setState(0);
        if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onBtDisconnected();
                }
            });
        }
    }

    private void notifyConnectionLost() {
        setState(0);
        if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onBtDisconnected();
                }
            });
        }
    }

    protected void notifyState(final int state) {
        if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onBtStateChanged(state);
                }
            });
        }
    }

    /**
     * Order matters here: it closes any older socket, starts the reader, then sets state 3 before
     * posting onConnected, so a write issued from onConnected already passes the state check.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        Logger.logError(TAG, "connected");

        if (connectThread != null) {
            // Normally already null, because ConnectThread.run clears this field under the same
            // lock before calling connected.
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        // 3: connected
        setState(3);
        if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onBtConnected();
                }
            });
        }
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Always posts and never runs inline, even on the main thread, so listener calls keep the
     * order they were posted in.
     */
    public final void runOnMainThread(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Goes through DeviceController and not straight to the socket; the bytes it produces come
     * back through onData.
     */
    public void sendMessage(String message) {
        dataRouter.sendFileAsync(message);
    }

    /**
     * The state check and the thread fetch happen under the lock, but the blocking stream write
     * happens outside it. A buffer sent while state is not 3 is logged and then dropped silently.
     */
    public void write(byte[] buffer) {
        HomeActivity.logBytes("SPPTX:", buffer, false);
        ConnectedThread r;
        synchronized (this) {
            if (this.state != 3) {
                return;
            }
            r = this.connectedThread;
        }
        r.write(buffer);
    }

    /**
     * DeviceController results (onResult, onProgress, onData) reach this session only after this
     * registers it. Any partial line left from an earlier link is also discarded here.
     */
    public void start() {
        dataRouter.setListener(this);
        if (lineBuffer.length() > 0) {
            lineBuffer.delete(0, lineBuffer.length());
        }
    }

    @Override
    public void onResult(int state) {
        notifyState(state);
    }

    protected void processRead(final byte[] data) {
        if (data.length > 0) {
            HomeActivity.logBytes("SPP RX:", data, true);

            // DeviceController gets the first claim on raw bytes; when it returns true, the chunk
            // never enters lineBuffer.
            if (dataRouter.handleReceivedData(data)) {
                return;
            }

            lineBuffer.append(new String(data));

            String fullBuffer = lineBuffer.toString();
            // Example: the buffer "ok\nre" splits into "ok" and "re", lineData becomes "ok\n", and
            // deleting 3 characters leaves "re". Each complete line is handled in turn; text after
            // the last newline waits in the buffer for the next read. A buffer made only of
            // newlines splits to an empty array and is kept.
            while (fullBuffer.contains("\n") && fullBuffer.length() > 1) {
                String[] lines = fullBuffer.split("\n");

                if (lines.length < 1) {
                    return;
                }

                //Handle the first string before \n
                String lineData = lines[0] + "\n";
                lineBuffer.delete(0, lineData.length());
                fullBuffer = lineBuffer.toString();

                // Lines of two characters or fewer, including the newline (for example "A\n" or
                // "\r\n"), are removed from the buffer but never delivered.
                if (lineData.length() > 2) {
                    Logger.logError(TAG, "RX LineData: " + lineData);
                    // Complete lines go to DeviceController.handleResponse next; unclaimed lines
                    // reach the listener as bytes that still end in "\n".
                    if (dataRouter.handleResponse(lineData)) {
                        continue;
                    }

                    final byte[] sendData = lineData.getBytes();
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onBtData(sendData);
                            }
                        }
                    });
                }
            }
        }
    }

    public synchronized int getState() {
        return this.state;
    }

    /**
     * DeviceController progress values reach the listener through onError, with the number passed
     * unchanged.
     */
    @Override
    public void onProgress(int newProgress) {
        notifyError(newProgress);
    }

    /**
     * Closing the sockets makes the reader's blocked read throw, so the reader thread exits
     * through its IOException path.
     */
    public synchronized void stop() {
        Logger.logError(TAG, "stop");
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.close();
            this.connectedThread = null;
        }
        setState(0);
    }

    protected void notifyError(final int level) {
        if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onBtErrorCode(level);
                }
            });
        }
    }

    /**
     * Only delegates to DeviceController.startUpgrade; no session state changes here.
     */
    public void startUpgrade() {
        dataRouter.startUpgrade();
    }


    /**
     * Outbound path for DeviceController: its buffers go out through write and so are subject to
     * the state 3 check.
     */
    @Override
    public void onData(byte[] buffer) {
        write(buffer);
    }

    public interface SessionListener {
        void onBtData(byte[] message);

        void onBtConnected();

        void onBtErrorCode(int level);

        void onBtDisconnected();

        void onBtStateChanged(int state);
    }

    /**
     * Performs a blocking connect off the caller's thread. On failure it reports connectionFailed
     * and closes the socket; on success it hands the socket to connected.
     */
    private class ConnectThread extends Thread {
        BluetoothSession owner;
        private BluetoothSocket socket;
        private BluetoothDevice device;

        public void cancel() {
            try {
                this.socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        @Override
        public void run() {
            Log.i(TAG, "BEGIN mConnectThread");
            // An active discovery slows a socket connect, so discovery is cancelled before the
            // blocking connect call.
            owner.bluetoothAdapter.cancelDiscovery();
            try {
                Log.e(TAG, "mmSocket.connect() start");
                this.socket.connect();
                Log.e(TAG, "mmSocket.connect() end");
            } catch (IOException e) {
                Log.e(TAG, "mmSocket.connect() failed: ", e);
                owner.connectionFailed();
                try {
                    this.socket.close();
                    return;
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() socket during connection failure", e2);
                    return;
                }
            }
            // Clearing the field under the owner's lock stops connected(), which locks the same
            // object, from cancelling this thread and closing the socket it has just opened.
            synchronized (owner) {
                owner.connectThread = null;
            }
            owner.connected(this.socket, this.device);
        }
    }

    private class ConnectedThread extends Thread {
        private final InputStream inputStream;
        private final BluetoothSocket socket;
        private final OutputStream outputStream;

        /**
         * If stream lookup fails, the error is logged and the stream field stays null.
         * run then reports the link lost.
         */
        public ConnectedThread(BluetoothSocket socket) {
            OutputStream tmpOut = null;
            Log.e(TAG, "create ConnectedThread");
            this.socket = socket;
            InputStream tmpIn = null;

            try {
                tmpIn = this.socket.getInputStream();
                tmpOut = this.socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        /**
         * Closing the socket unblocks read in run, which then ends the thread.
         */
        public void close() {
            try {
                this.socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        /**
         * Write errors are only logged; the caller is not told and the state does not change.
         */
        public void write(byte[] buffer) {
            try {
                this.outputStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        /**
         * The 1024-byte buffer is reused for every read. Each chunk is copied to an array of exact
         * length (17 bytes read gives a 17-byte array), so the next read cannot overwrite data
         * already passed on.
         */
        @Override
        public void run() {
            Log.e(TAG, "BEGIN mConnectedThread");
            int bytes;
            byte[] buffer = new byte[1024];

            while (true) {
                try {
                    // The loop ends only when read throws, after close or a dropped link. That
                    // path posts onConnectionLost and sets state 0, unless connected() has
                    // already replaced this reader with a newer link's.
                    // A socket whose streams could not be had takes the same path.
                    if (this.inputStream == null || this.outputStream == null) {
                        throw new IOException("socket streams not created");
                    }
                    bytes = this.inputStream.read(buffer);
                    Log.e(TAG, "ReadData:" + new String(buffer, 0, bytes));
                    processRead(Arrays.copyOf(buffer, bytes));
                } catch (IOException e) {
                    Log.e(TAG, "disconnected", e);
                    synchronized (BluetoothSession.this) {
                        if (connectedThread == null || connectedThread == this) {
                            notifyConnectionLost();
                        }
                    }
                    return;
                }
            }
        }
    }
}
