/*
 * Manages one Bluetooth LE GATT link to a device as a process-wide singleton: it connects,
 * negotiates the MTU, discovers services and then drives either the primary service
 * (connectionMode 0) or a serial module service (connectionMode 3). The GATT callback advances the
 * shared DeviceCommand.state through the MTU request, the model and firmware reads, a
 * software-version query and a series of status commands until the device is ready. Received
 * notifications are split into lines, offered to DeviceController and forwarded to a
 * ConnectionListener on the main thread. Outgoing commands are cut into MTU-sized chunks on a
 * blocking queue and sent one at a time, each write completion or a 500 ms timer freeing the link
 * for the next. A firmware-update path runs beside it: packets on a DFU notify characteristic are
 * decoded, reported to a DfuListener and echoed back through their own chunk list with one write
 * in flight, and connect() calls reset() first so every session begins from cleared state.
 */
package com.evrotro.app.modules.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrotro.app.util.ByteUtils;
import com.evrotro.app.util.Logger;
import com.evrotro.app.core.AppContextHolder;
import com.evrotro.app.core.ExecutorHolder;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.ui.main.activity.HomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Receives DeviceController callbacks through DeviceListener: onData becomes queued writes, while
 * onProgress and onResult become listener notifications. The constructor registers the single
 * instance as DeviceController's listener, and reset registers it again.
 */
public class BluetoothConnection implements DeviceController.DeviceListener {

    protected static final String logTag = "SW->"
            + BluetoothConnection.class.getSimpleName();

    /**
     * Primary service used in connectionMode 0: the tx characteristic carries queued command
     * writes, rx delivers text notifications, rdb delivers dashboard notifications and the
     * dashboard characteristic takes writeDashboard data.
     */
    public static final UUID txCharacteristicUuid = UUID
            .fromString("713d0003-503e-4c75-ba94-3148f18d941e");
    public static final UUID rxCharacteristicUuid = UUID
            .fromString("713d0002-503e-4c75-ba94-3148f18d941e");
    public static final UUID mainServiceUuid = UUID
            .fromString("713d0000-503e-4c75-ba94-3148f18d941e");
    public static final UUID rdbCharacteristicUuid = UUID
            .fromString("713d0102-503e-4c75-ba94-3148f18d941e");
    public static final UUID dashboardCharacteristicUuid = UUID
            .fromString("713d0103-503e-4c75-ba94-3148f18d941e");

    /**
     * Device-information service read in mode 0 right after discovery: the model number read comes
     * first, and its result triggers the firmware revision read.
     */
    public static final UUID deviceInfoServiceUuid = UUID
            .fromString("0000180A-0000-1000-8000-00805f9b34fb");

    public static final UUID modelNumberUuid = UUID
            .fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public static final UUID firmwareRevisionUuid = UUID
            .fromString("00002A26-0000-1000-8000-00805f9b34fb");
    /**
     * DFU service; setupDfuService searches it for a characteristic whose UUID prefix matches and
     * whose trailing hex digits give model, submodel and config, then uses the notify and write
     * characteristics below for the update exchange.
     */
    public static final UUID dfuServiceUuid = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID dfuNotifyUuid = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    public static final UUID dfuWriteUuid = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
    public static final UUID uuidReserved1 = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    public static final UUID uuidReserved2 = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    public static final UUID uuidReserved3 = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");

    /**
     * Service and characteristics used in connectionMode 3: writes go to serialWriteUuid with the
     * default write type, and notifications from serialNotifyUuid are forwarded unparsed.
     */
    public static final UUID serialServiceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID serialWriteUuid = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID serialNotifyUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * When true, the software-version line check in handleReceivedText runs only while the state
     * is READING_SOFTWARE_VERSION; when false it runs for every unhandled line.
     */
    public static boolean legacyProtocol = false;
    public static boolean stateChanged = false;
    /**
     * Set to true whenever a non-empty text notification reaches handleReceivedText; nothing in
     * this class clears it.
     */
    public static boolean dataReceived = false;

    /**
     * Counts successful non-DFU write completions; waitForWriteOrTimeout samples it and returns
     * early once it grows, so the status command loop is paced by real completions rather than
     * only by sleeps.
     */
    public static long writeCount = 0;

    private static BluetoothConnection instance;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * All listener callbacks are posted through this handler, so listeners run on the main thread
     * after the current GATT or worker callback has returned.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Receiver of link events; every method is invoked on the main thread via runOnMainThread, and
     * onErrorCode also carries DeviceController progress values passed through onProgress.
     */
    public interface ConnectionListener {

        public void onConnected();

        public void onDisconnected();

        public void onServicesReady();

        public void onVersionRead();

        public void onRssiRead(int rssi);

        public void onDataReceived(byte[] data);

        public void onDashboardData(byte[] data);

        public void onErrorCode(int code);

        public void onTxQueueChanged(int remaining);

        /**
         * Gets DeviceController results and DFU result codes, including the DFU model after open,
         * the listener's return from onDfuBlockRequest and 200 after the update finishes.
         */
        public void onCodeReceived(int code);

    }

    /**
     * Receives the firmware-update exchange decoded in handleDfuPacket: onDfuStart comes from
     * setupDfuService or setDfuListener, onDfuOpened from opcode 1, onDfuBlockRequest from opcode
     * 4 with size and offset, and onDfuFinished from opcode 0.
     */
    public interface DfuListener {

        public void onDfuStart(int model, int submodel, int config);

        public void onDfuOpened(int l, int r, int o);

        /**
         * The returned int is passed to onResult and so reaches ConnectionListener.onCodeReceived
         * as a result code.
         */
        public int onDfuBlockRequest(int l, int r, int size, int offset);

        public void onDfuFinished();

    }

    /**
     * Single-thread executor shared by pollStatusCommands, finishPksHandshake and
     * querySoftwareVersion, so those background loops never overlap and run in the order they were
     * submitted.
     */
    protected ExecutorService executor;
    protected Context appContext;
    private BluetoothGatt bluetoothGatt;
    private ConnectionListener connectionListener;
    private DfuListener dfuListener;
    /**
     * Target of queued command writes and of write retries; taken from the primary tx
     * characteristic in mode 0 or the serial write characteristic in mode 3.
     */
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic dashboardCharacteristic;
    protected int connectionMode = 0; // 0 = primary service, 3 = serial module
    private String deviceAddress;
    /**
     * Bytes per write chunk; 20 fits the default ATT MTU of 23 minus its 3-byte header. It drops
     * back to 20 on every connection state change and is raised only by a successful onMtuChanged.
     */
    protected int mtuPayloadSize = 20;
    private Timer rssiTimer;
    /**
     * Pending command chunks, filled by queueWriteData and drained one per write completion by
     * sendNextChunk; reset clears it so a new session never sends chunks left from the last one.
     */
    protected BlockingDeque<byte[]> writeQueue;
    /**
     * True when no command write is pending; changed through setWriteReady and sendNextChunk, both
     * synchronized, and set directly by the 500 ms timer task.
     */
    protected boolean writeReady = false;
    protected boolean connected = false;
    private Timer writeReadyTimer = null;
    /**
     * Holds received text after the last complete line; notifyDisconnected and reset empty it so a
     * partial line cannot join the next session's data.
     */
    protected StringBuilder lineBuffer = new StringBuilder();
    /**
     * Makes the RDB notification setup in handleReceivedText happen once per session; reset clears
     * it.
     */
    protected boolean softwareQueried = false;
    /**
     * While true, rx notifications in READY state go to the listener raw instead of through line
     * parsing, and disconnects are not reported to the listener.
     */
    protected boolean commandMode = false;
    /**
     * rssiEnabled keeps the RSSI timer alive and rssiReadEnabled decides whether each tick
     * actually reads; the timer task cancels itself on the first tick after rssiEnabled turns
     * false.
     */
    private boolean rssiEnabled = false;
    private boolean rssiReadEnabled = false;
    /**
     * Parsed from the DFU characteristic UUID in setupDfuService; model and submodel both zero
     * means no matching characteristic was found, which setDfuListener uses to choose between
     * re-reporting and searching.
     */
    public int dfuModel = 0;
    public int dfuSubmodel = 0;
    public int dfuConfig = 0;
    private BluetoothGattCharacteristic dfuNotifyCharacteristic = null;
    private BluetoothGattCharacteristic dfuWriteCharacteristic = null;
    /**
     * DFU chunks waiting for their write, appended on a background task by queueDfuData and taken
     * from the head by writeNextDfuChunk; the synchronized wrapper lets those threads add and
     * remove concurrently.
     */
    private List<byte[]> dfuChunks = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * True while one DFU write is outstanding; the DFU write completion in onCharacteristicWrite
     * clears it before sending the next chunk.
     */
    private boolean dfuWriting = false;

    /**
     * Receives every GATT event for the link on a platform thread, not the main thread, and drives
     * the connection sequence: connected state, MTU request, discovery, device-information reads,
     * then service setup.
     */
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.logError(logTag, "onConnectionStateChange received: " + newState);
            // Any state change drops the chunk size back to the default, so a new link never
            // splits writes by an MTU negotiated on an earlier link before onMtuChanged reports
            // again.
            mtuPayloadSize = 20;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                //update the connection state
                DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_DISCOVERING_SERVICES;
                // Asks for a 512-byte payload; the answer, or its failure, arrives in
                // onMtuChanged, which then starts discovery, so discovery waits for the MTU
                // negotiation.
                requestMtu(512);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //update the connection state
                DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_DISCONNECTED;
                // Only clears the RSSI flag; the timer stops itself on its next tick.
                stopRssiTimer();
                // Disconnects during command mode are not reported, and the connected field keeps
                // its value.
                if (!commandMode) {
                    notifyDisconnected();
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Example: a granted MTU of 247 gives 244-byte chunks. On failure the size set by
                // the state change, 20, is kept.
                mtuPayloadSize = mtu - 3;
                Logger.logError(logTag, "onMtuChanged: " + mtu);
            }

            // Discovery starts whether or not the MTU change succeeded, including the failure that
            // requestMtu reports itself on platforms without MTU negotiation.
            startServiceDiscovery();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Logger.logError(logTag, "onReadRemoteRssi received: " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.logError(logTag, String.format("Rssi[%d]", rssi));
                notifyRssi(rssi);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.logError(logTag, "onServicesDiscovered received: " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the first discovery result after connecting acts; the state moves on
                // afterwards, so a repeated discovery callback changes nothing.
                if (DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_DISCOVERING_SERVICES) {
                    // Mode 0 starts the chain model read, firmware read, primary setup; services
                    // are announced only after both reads have completed in onCharacteristicRead.
                    if (connectionMode == 0) {
                        DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_READING_HARDWARE_VERSION;
                        readModelCharacteristic();
                    } else if( connectionMode == 3){
                        // Mode 3 needs no version reads: the link is marked free, the serial
                        // characteristics are set up and services are announced at once.
                        setWriteReady(true);
                        setupSerialCharacteristics(getSerialService());
                        notifyServicesReady();
                    }
                }

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any completion, successful or not and for any characteristic, stops pending retries,
            // because the retry timer cancels on its next tick once writeRetries is zero.
            resetWriteRetries();

            Logger.logError(logTag, "onCharacteristicWrite status-> " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // DFU write completions only free the DFU link and start the next queued chunk.
                // They do not touch writeCount, writeReady or the normal write queue, so DFU
                // traffic and command traffic advance separately.
                if (connectionMode == 0 && dfuWriteCharacteristic != null  && characteristic.getUuid().equals(dfuWriteUuid)) {
                    dfuWriting = false;
                    writeNextDfuChunk();
                } else {

                    byte[] currentTx = characteristic.getValue();
                    String cmdStr = new String(currentTx);
                    writeCount++;

                    if (ByteUtils.isPrintableBytes(currentTx)) {
                        Logger.debugLog(logTag, "onCharacteristicWrite data-> " + cmdStr);
                    } else {
                        Logger.debugLog(logTag, "onCharacteristicWrite data->  "
                                + ByteUtils.bytesToHex(currentTx));
                    }

                    // In mode 0 only a completion on the tx characteristic frees the link and
                    // sends the next chunk; completions of other writes, such as writeDashboard,
                    // stop here after being counted.
                    if (connectionMode == 0) {
                        if (!characteristic.getUuid().equals(txCharacteristicUuid)) {
                            return;
                        }
                    } else if (connectionMode == 3) {
                        // Mode 3 reports how many chunks remain queued, letting the listener
                        // follow a long transfer.
                        notifyTxProgress(writeQueue.size());
                    }

                    // Frees the link and hands the next chunk to a background task;
                    // flushWriteQueue does not send on this callback thread.
                    setWriteReady(true);
                    flushWriteQueue();
                }
            }
            else {
                Logger.logError(logTag, "onCharacteristicWrite status-> " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads without a value are ignored entirely, including the state chain; a failed read
            // that has a value is logged but does not advance the state.
            if (characteristic.getValue() == null) {
                return;

            }
            byte value[] = characteristic.getValue();
            String valueText = new String(value);
            if (!ByteUtils.isPrintableBytes(value)) {
                Logger.debugLog(logTag, "onCharacteristicRead received->  "
                        + ByteUtils.bytesToHex(value));
            } else {
                Logger.debugLog(logTag, "onCharacteristicRead received-> " + valueText);
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (modelNumberUuid.equals(characteristic.getUuid())) {
                    // The state check ignores model reads that arrive outside the version step,
                    // such as later reads of the same characteristic.
                    if (DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_READING_HARDWARE_VERSION) {
                        // The state is advanced before the firmware read is issued so that read's
                        // result lands in the firmware branch below.
                        DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_READING_FIRMWARE_VERSION;
                        readFirmwareCharacteristic();

                        // The model value's first, second and third hex words become type,
                        // hardware version and subtype; the second one is also stored as
                        // DeviceController.dfuImageSize.
                        DeviceCommand.deviceType = BluetoothPidCodec.parseFirstHexWord(value);
                        DeviceController.dfuImageSize = DeviceCommand.hardwareVersion = BluetoothPidCodec.parseSecondHexWord(value);
                        DeviceCommand.deviceSubType = BluetoothPidCodec.parseThirdHexWord(value);
                        Logger.logError(logTag, "ModelVersion:" + DeviceCommand.deviceType);
                        Logger.logError(logTag, "HardwareVersion:" + DeviceCommand.hardwareVersion);
                        Logger.logError(logTag, "ConfigVersion:" + DeviceCommand.deviceSubType);

                        notifyVersionRead();
                    }
                }
                else if (firmwareRevisionUuid.equals(characteristic.getUuid())) {
                    if (DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_READING_FIRMWARE_VERSION) {

                        // Either firmware line format sets softwareVersion, and
                        // softwareVersionCode 0 or 1 records which parser matched; a line matching
                        // neither keeps the values from reset, and the sequence still continues.
                        if (BluetoothPidCodec.isKoofyLine(valueText)) {

                            DeviceCommand.softwareVersion = BluetoothPidCodec.parseKoofyFirmware(valueText);
                            DeviceCommand.softwareVersionCode = 0;
                            Logger.logError(logTag, "FirmwareRevision:" + DeviceCommand.softwareVersion);

                        } else if (BluetoothPidCodec.isBtLine(valueText)) {
                            DeviceCommand.softwareVersion = BluetoothPidCodec.parseBtFirmware(valueText);
                            DeviceCommand.softwareVersionString = BluetoothPidCodec.parseSecondWord(valueText);
                            DeviceCommand.softwareVersionCode = 1;
                            Logger.logError(logTag, "FirmwareRevision:" + DeviceCommand.softwareVersion);
                        }
                        // The link is marked free before the primary setup so the software query
                        // writes issued by querySoftwareVersion can go out.
                        setWriteReady(true);
                        onPrimaryServiceFound(getMainService());
                        notifyServicesReady();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte rawBytes[] = characteristic.getValue();
            // Empty or missing notification values are dropped before logging and routing.
            if (rawBytes == null || rawBytes.length == 0) {
                return;
            }

            Logger.logError(logTag, "received: len="+rawBytes.length+" (" +ByteUtils.bytesToHex(rawBytes) + ") \"" +  ByteUtils.toPrintableAscii(rawBytes) + "\"");
            if (connectionMode == 0) {
                if (BluetoothConnection.rxCharacteristicUuid.equals(characteristic.getUuid())) {
                    HomeActivity.logBytes("RX:", rawBytes, true);

                    // In command mode after READY, rx bytes bypass line assembly and
                    // DeviceController and go straight to the listener; otherwise they are parsed
                    // as text lines.
                    if (commandMode && DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_READY) {
                        handleRawData(rawBytes);
                    } else {
                        handleReceivedText(rawBytes);
                    }
                } else if (BluetoothConnection.rdbCharacteristicUuid.equals(characteristic.getUuid())) {
                    HomeActivity.logBytes("RDB:", rawBytes, true);
                    forwardDashboard(rawBytes);
                } else if (BluetoothConnection.dfuNotifyUuid.equals((characteristic.getUuid()))) {
                    // Only the DFU notify characteristic reaches handleDfuPacket; notifications on
                    // characteristics not matched here are logged and dropped.
                    handleDfuPacket(rawBytes);
                }

            } else if (connectionMode == 3) {
                HomeActivity.logBytes("RX:", rawBytes, true);
                // In serial mode every notification goes to the listener as raw bytes, whichever
                // characteristic sent it.
                notifyDataReceived(rawBytes);
            }
        }
    };
    /**
     * Timer for retries of the current command write; a later write with retries cancels and
     * replaces it.
     */
    private Timer writeRetryTimer;
    /**
     * Bytes of DFU data written since the last pause; used only below KitKat to insert a 200 ms
     * pause after more than 512 bytes.
     */
    private int bytesSinceDelay = 0;

    /**
     * txRetries and txIntervalMs hold the settings of the last queueWriteData call and apply to
     * every chunk sent afterwards; writeRetries and writeIntervalMs hold the values for the write
     * in progress, and writeRetries counts down in the retry timer.
     */
    protected int txRetries = 0;
    protected int txIntervalMs = 0;
    protected int writeRetries = 0;
    protected int writeIntervalMs = 0;

    private DeviceController protocolHandler;

    /**
     * Private so getInstance is the only way to obtain the object; registers it as
     * DeviceController's listener and creates the write queue and the executor used by the status
     * loops.
     */
    private BluetoothConnection() {
        protocolHandler = DeviceController.getInstance();
        protocolHandler.setListener(this);

        writeQueue = new LinkedBlockingDeque<>();
        appContext = AppContextHolder.getInstance().getContext();
        executor = Executors.newSingleThreadExecutor();
        writeQueue.clear();
        this.connected = false;
    }

    /**
     * Posts without waiting, so the action runs later on the main thread even when called from it.
     */
    public final void runOnMainThread(final Runnable action) {
        mainHandler.post(action);
    }

//     ********************************************************************************************
//     Connection Handling
//     ********************************************************************************************

    public boolean initBluetooth() {
        // Fetches the BluetoothManager once and the adapter on every call; returns false when
        // either is missing, and after a failed first call connect refuses to run because
        // bluetoothAdapter is still null.
        boolean doInit = true;

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.logError(logTag, "Unable to initialize BluetoothManager.");
                doInit = false;
            }
        }

        if (doInit) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Logger.logError(logTag, "Unable to obtain a BluetoothAdapter.");
                doInit = false;
            } else {
                this.connected = false;
            }
        }

        return doInit;
    }

    /**
     * Clears all session state first, even when the call then fails. Returns true once a
     * connection attempt has been issued; whether the link comes up is reported later through
     * onConnectionStateChange. The local connected variable shadows the field, which
     * notifyConnected sets.
     */
    public boolean connect(String address, int connectionMode) {
        this.reset();
        this.connectionMode = connectionMode;

        if (bluetoothAdapter == null || address == null) {
            Logger.logError(logTag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        boolean connected = false;

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {

            Logger.logError(logTag, "Trying to use an existing mBluetoothGatt for connection.");
            // Reuses the cached GATT object for the same address instead of opening a new one.
            connected = bluetoothGatt.connect();
        } else {
            try {
                final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                // A GATT object for another address is closed before the new one replaces it, so
                // only one stays open.
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                bluetoothGatt = device.connectGatt(appContext, false, gattCallback);
                Logger.logError(logTag, "Trying to create a new connection.");
                deviceAddress = address;
                connected = true;
            } catch (Exception e) {
                // getRemoteDevice rejects a malformed address with an exception, which ends here
                // and makes the call return false.
                e.printStackTrace();
                Logger.logError(logTag, "Device not found.  Unable to connect.");
            }
        }
        return connected;
    }

    /**
     * Only requests the disconnect; the STATE_DISCONNECTED callback then updates the state and
     * notifies the listener. The GATT object is kept, so a later connect to the same address can
     * reuse it.
     */
    public void disconnect() {
        Logger.debugLog(logTag, "disconnect()");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.logError(logTag, "BluetoothAdapter not initialized");
            return;
        }
        stopRssiTimer();
        bluetoothGatt.disconnect();
    }

    /**
     * Releases the GATT object and clears session state; afterwards connect opens a new GATT
     * object even for the same address. Does nothing when no GATT object exists.
     */
    public void close() {
        if (bluetoothGatt != null) {
            stopRssiTimer();
            bluetoothGatt.close();
            bluetoothGatt = null;

            this.reset();
        }
    }

    public synchronized void setCommandMode(boolean enabled) {
        this.commandMode = enabled;
    }

    /**
     * payloadSize is the wanted data size; 3 bytes are added for the ATT header, so a request for
     * 512 asks for an MTU of 515.
     */
    public void requestMtu(int payloadSize) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.logError(logTag, "BluetoothAdapter not initialized");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothGatt.requestMtu(payloadSize + 3);
        } else {
            // MTU negotiation is unavailable; report a failed change with the default MTU
            gattCallback.onMtuChanged(bluetoothGatt, 23, 1);
        }
    }

//     ********************************************************************************************
//     RSSI Timer;
//     ********************************************************************************************

    private void startServiceDiscovery() {
        // Starts the once-a-second RSSI timer, then service discovery, then reports the link as
        // connected; onConnected therefore fires after MTU negotiation and before services are
        // ready.
        TimerTask readRemoteRssiAct = new TimerTask() {
            @Override
            public void run() {
                // The task checks both flags on each tick; while rssiEnabled is false it cancels
                // its own timer, so stopRssiTimer takes effect within one second.
                if (rssiEnabled) {
                    if (rssiReadEnabled) {
                        bluetoothGatt.readRemoteRssi();
                    }
                } else {
                    rssiTimer.cancel();
                }
            }
        };

        // A new timer is made on every discovery start, and the older one is cancelled here.
        if (rssiTimer != null) {
            rssiTimer.cancel();
        }
        rssiTimer = new Timer();
        rssiEnabled = true;
        // First tick one second after discovery starts, then every second; reads happen only after
        // startRssiReading has been called.
        rssiTimer.schedule(readRemoteRssiAct, 1000, 1000);

        //Start service discovery
        boolean discoveryStarted = bluetoothGatt.discoverServices();
        Logger.logError(logTag, "Attempting to start service discovery:" + discoveryStarted);
        // Marks the link connected and tells the listener even when discoverServices returned
        // false.
        notifyConnected();
    }

    public void stopRssiTimer() {
        rssiEnabled = false;
    }

    public void startRssiReading() {
        rssiReadEnabled = true;
    }

    public void stopRssiReading() {
        rssiReadEnabled = false;
    }

//     ********************************************************************************************
//     Handling sent/received data;
//     ********************************************************************************************

    protected synchronized void setWriteReady(boolean ready) {

        // Setting not-ready starts a 500 ms timer that forces writeReady back to true and flushes
        // the queue, so a lost write completion cannot block writes forever. Timers set aside
        // here are cancelled, so an older one cannot free the link while a later write is pending.
        writeReady = ready;
        if (ready) {
            if (writeReadyTimer != null) {
                writeReadyTimer.cancel();
                writeReadyTimer = null;
            }
        } else {
            if (writeReadyTimer != null) {
                writeReadyTimer.cancel();
                writeReadyTimer = null;
            }
            // Example: a write marked busy at 0 ms with no completion is freed at 500 ms, and the
            // next queued chunk is then sent from a background task.
            writeReadyTimer = new Timer();
            if( writeReadyTimer != null )
                writeReadyTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Set without the lock because the task runs on the timer thread;
                        // flushWriteQueue then sends from a background task.
                        writeReady = true;
                        writeReadyTimer = null;
                        flushWriteQueue();
                    }
                }, 500);
        }
    }

    /**
     * Writes straight to the dashboard characteristic, bypassing the write queue and writeReady,
     * so it can overlap a queued command write; it does nothing until setupPrimaryCharacteristics
     * has run in mode 0.
     */
    public void writeDashboard(String data) {
        HomeActivity.logLine("WDB:", data, false);
        Logger.logError(logTag, "WriteDashboardData:" + data);

        if(dashboardCharacteristic != null) {
            dashboardCharacteristic.setValue(data);
            writeCharacteristic(dashboardCharacteristic);
        }
    }

    /**
     * Byte form of writeDashboard with the same bypass of the queue; finishPksHandshake uses it
     * for the command from BluetoothPidCodec.getKtrCommand.
     */
    public void writeDashboardBytes(byte[] data) {
        HomeActivity.logBytes("WDB:", data, false);
        Logger.logError(logTag, "WriteDashboardData:" + (new String(data)));
        if(dashboardCharacteristic != null) {
            dashboardCharacteristic.setValue(data);
            writeCharacteristic(dashboardCharacteristic);
        }
    }

    private void resetWriteRetries() {
        writeRetries = 0;
    }

    /**
     * Rewrites txCharacteristic every writeIntervalMs while writeRetries is above zero. Example: 3
     * retries at 200 ms rewrite at 200, 400 and 600 ms and cancel on the 800 ms tick, unless a
     * write completion zeroes writeRetries first. Each rewrite sends whatever value
     * txCharacteristic holds at that moment.
     */
    private void startWriteRetryTimer() {
        TimerTask timerTask = new TimerTask()  {
            @Override
            public void run() {
                Logger.logError(logTag, "continueWriteCharacteristic:" + writeRetries);

                if( writeRetries > 0 ) {
                    writeRetries--;
                    if(bluetoothGatt != null && txCharacteristic != null) {
                        bluetoothGatt.writeCharacteristic(txCharacteristic);
                    }
                } else {
                    writeRetryTimer.cancel();
                }
            }
        };

        if (writeRetryTimer != null) {
            writeRetryTimer.cancel();
        }
        writeRetryTimer = new Timer();
        writeRetryTimer.schedule(timerTask, writeIntervalMs, writeIntervalMs);
    }

    /**
     * Sends the head of dfuChunks when no DFU write is outstanding. It runs after queueing and
     * after each DFU write completion, so chunks go out one per completion in order. Synchronized
     * so two callers cannot both see dfuWriting false and take chunks.
     */
    private synchronized void writeNextDfuChunk() {

        if( dfuWriting || dfuChunks.size() == 0 ) {
            return;
        }

        // The chunk leaves the list before the write and is not put back if the write call is
        // refused.
        final byte[] chunk = dfuChunks.get(0);
        dfuChunks.remove(0);

        bytesSinceDelay += chunk.length;

        // Example with 20-byte chunks: 25 chunks make 500 bytes, the 26th brings 520, which
        // exceeds 512, so that chunk waits 200 ms and the count restarts.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (512 < bytesSinceDelay) {
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                bytesSinceDelay = 0;
            }
        }

        dfuWriteCharacteristic.setValue(chunk);

        final int maxAttempts = 1;
        for (int i = 0; i < maxAttempts; i++) {
            // Set before the call because the completion callback clears it and may run before
            // writeCharacteristic returns; cleared again when the call is refused so a later call
            // can proceed.
            dfuWriting = true;
            if (bluetoothGatt.writeCharacteristic(dfuWriteCharacteristic)) {
                break;
            }
            dfuWriting = false;

            try {
                Thread.sleep(10);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Logs each service and its characteristics with their property bits; getSerialService calls
     * it before every lookup.
     */
    private void logServices(BluetoothGatt bleGatt) {
        // loop through available GATT Services.
        Log.d(logTag, "Listing available services:");
        for (BluetoothGattService gattService : bleGatt.getServices()) {
            String gattFound = gattService.getUuid().toString();
            Logger.logError(logTag, "Service: "+ gattFound);
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            for (BluetoothGattCharacteristic listedCharacteristic: gattCharacteristics) {
                String chString = listedCharacteristic.getUuid().toString();
                int prop = listedCharacteristic.getProperties();
                String ps = "P:0x" + ByteUtils.intToHex(prop, 4) + " " +
                        describeProperties(prop);
                Logger.logError(logTag, "|-- Characteristic: " + chString + " " + ps);
            }
        }
    }

    /**
     * tx and dashboard writes go without response, and rx gets notifications with the descriptor
     * write; the service must contain all three characteristics.
     */
    private void setupPrimaryCharacteristics(BluetoothGattService correctService) {

        txCharacteristic = correctService.getCharacteristic(txCharacteristicUuid);
        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        dashboardCharacteristic = correctService.getCharacteristic(dashboardCharacteristicUuid);
        dashboardCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        BluetoothGattCharacteristic rxCharacteristic = correctService.getCharacteristic(rxCharacteristicUuid);
        enableNotification(rxCharacteristic, true);

    }

    /**
     * Requires the device-information service and its model characteristic; the value comes back
     * through onCharacteristicRead, which moves on to the firmware read.
     */
    protected void readModelCharacteristic() {
        BluetoothGattService deviceInfoService = bluetoothGatt.getService(BluetoothConnection.deviceInfoServiceUuid);
        BluetoothGattCharacteristic modelCharacteristic = deviceInfoService.getCharacteristic(BluetoothConnection.modelNumberUuid);
        readCharacteristic(modelCharacteristic);
    }

    protected void readFirmwareCharacteristic() {
        BluetoothGattService deviceInfoService = bluetoothGatt.getService(deviceInfoServiceUuid);
        BluetoothGattCharacteristic firmwareCharacteristic = deviceInfoService.getCharacteristic(firmwareRevisionUuid);
        readCharacteristic(firmwareCharacteristic);
    }

    /**
     * Enables delivery locally in every mode; only mode 0 also writes the client configuration
     * descriptor, so in mode 3 the device side is left as it is.
     */
    public void enableNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(logTag, "BluetoothAdapter not initialized");
            return;
        }

        bluetoothGatt.setCharacteristicNotification(characteristic, enable);
        if( connectionMode == 0 ) {
            // Client characteristic configuration descriptor
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(enable ?
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * True from notifyConnected, which runs before services are ready, until a reported disconnect
     * or reset.
     */
    public boolean isConnected() {
        return this.connected;
    }

    protected void notifyConnected() {
        this.connected = true;

        if (connectionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onConnected();
                }
            });
        }
    }

    protected void notifyDisconnected() {
        this.connected = false;
        if (lineBuffer.length() > 0) {
            lineBuffer.delete(0, lineBuffer.length());
        }
        if (connectionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onDisconnected();
                }
            });
        }
    }

    protected void notifyDataReceived(final byte[] line) {
        if (connectionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onDataReceived(line);
                }
            });
        }
    }

    protected void notifyDashboardData(final byte[] line) {
        if (connectionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onDashboardData(line);
                }
            });
        }
    }

    protected void notifyRssi(final int rssi) {
        if (connectionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onRssiRead(rssi);
                }
            });
        }
    }

    protected void notifyVersionRead() {
        if (connectionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onVersionRead();
                }
            });
        }
    }

    protected void notifyServicesReady() {
        if (connectionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onServicesReady();
                }
            });
        }
    }

    protected void notifyErrorCode(final int errorCode) {
        if (connectionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onErrorCode(errorCode);
                }
            });
        }
    }

    protected void notifyTxProgress(final int remaining) {
        if (connectionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onTxQueueChanged(remaining);
                }
            });
        }
    }

    protected void notifyCodeReceived(final int code) {
        if (connectionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectionListener.onCodeReceived(code);
                }
            });
        }
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * A listener set after the DFU characteristic was found gets onDfuStart at once; otherwise the
     * DFU service is searched now, and setupDfuService reports onDfuStart itself if it finds a
     * match. Setting null only stops DFU callbacks.
     */
    public void setDfuListener(DfuListener listener) {
        this.dfuListener = listener;

        if( this.dfuListener != null ) {
            if (dfuModel != 0 || dfuSubmodel != 0) {
                notifyDfuStart(dfuModel, dfuSubmodel, dfuConfig);
            } else {
                setupDfuService();
            }
        }
    }

    protected void notifyDfuStart(final int model, final int submodel, final int config) {
        if (dfuListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dfuListener.onDfuStart(model, submodel, config);
                }
            });
        }
    }

    /**
     * After the listener, the DFU model is also reported as a result code; onResult posts a second
     * task, so onCodeReceived runs after onDfuOpened.
     */
    protected void notifyDfuOpened(final int l, final int r, final int o) {
        if (dfuListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dfuListener.onDfuOpened(l, r, o);
                    onResult(dfuModel);
                }
            });
        }
    }

    /**
     * The listener's return value becomes a result code for onCodeReceived.
     */
    protected void notifyDfuBlock(final int l, final int r, final int size, final int offset) {
        if (dfuListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onResult(dfuListener.onDfuBlockRequest(l, r, size, offset));
                }
            });
        }
    }

    /**
     * The finish is also reported as result code 200 after onDfuFinished.
     */
    protected void notifyDfuFinished() {
        if (dfuListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dfuListener.onDfuFinished();
                    onResult(200);
                }
            });
        }
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot build two.
     */
    public static synchronized BluetoothConnection getInstance() {
        if (instance == null) {
            instance = new BluetoothConnection();
        }
        return instance;
    }

//     ********************************************************************************************
//     Handling Read/Write to Characteristic
//     ********************************************************************************************


    public void setupDfuService() {
        // Looks up the DFU service and, when a matching characteristic is found, prepares its
        // write and notify characteristics and reports onDfuStart. Returns without effect when
        // there is no GATT object, no DFU service or no match.
        if (this.bluetoothGatt == null) {
            return;
        }

        BluetoothGattService correctService = bluetoothGatt.getService(BluetoothConnection.dfuServiceUuid);
        if( correctService == null ) {
            return;
        }

        List<BluetoothGattCharacteristic> mCharacteristics =
                correctService.getCharacteristics();
        Logger.logError(logTag, "dfuServicesDiscovered: Services count: "+mCharacteristics.size());

        for (BluetoothGattCharacteristic ch : mCharacteristics) {

            String chStr = ch.getUuid().toString();
            Logger.logError(logTag, "characteristic uuid: " + chStr);

            // UUID.toString yields lowercase hex, so the comparison ignores case; the 28
            // characters cover everything before the last eight hex digits.
            if( chStr.substring(0, 28).compareToIgnoreCase("00001533-1212-EFDE-1523-785F".substring(0, 28)) != 0 ) {
                continue;
            }

            // The last three bytes of the UUID carry model, submodel and config
            dfuModel = BluetoothPidCodec.parseIntRadix(chStr.substring(28, 30), 16);
            dfuSubmodel = BluetoothPidCodec.parseIntRadix(chStr.substring(30, 32), 16);
            dfuConfig = BluetoothPidCodec.parseIntRadix(chStr.substring(32, 34), 16);

            Logger.logError(logTag, "dfuServicesDiscovered: model: " + dfuModel + ", submodel: "+ dfuSubmodel + ", config: "+ dfuConfig);
            break;
        }

        // Without a match both values stay zero and no DFU characteristics are set, so
        // queueDfuData drops any data until a later search succeeds.
        if (dfuModel == 0 && dfuSubmodel == 0) {
            return;
        }

        dfuWriteCharacteristic = correctService.getCharacteristic(BluetoothConnection.dfuWriteUuid);
        // DFU writes go without response; their completions in onCharacteristicWrite pace
        // writeNextDfuChunk.
        dfuWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        dfuNotifyCharacteristic = correctService.getCharacteristic(BluetoothConnection.dfuNotifyUuid);
        enableNotification(dfuNotifyCharacteristic, true);

        notifyDfuStart(dfuModel, dfuSubmodel, dfuConfig);
    }

    /**
     * Leaves command mode, so rx notifications go through line parsing again, then asks
     * DeviceController to send the file at path.
     */
    public void onUserCommand(String path) {
        setCommandMode(false);
        protocolHandler.sendFileAsync(path);
    }

    /**
     * Queues without retries; the status commands, the software query and DeviceController output
     * from onData all go through here.
     */
    public void sendCommand(final byte[] commandData) {

        this.queueWriteData(commandData, 0, 0);
    }

    public void sendTextCommand(String command) {
        sendCommand(command.getBytes());
    }

    /**
     * Splits data into chunks of mtuPayloadSize on a background task, appends them to dfuChunks
     * and tries to send the head. Does nothing for empty data or before setupDfuService has found
     * the DFU characteristics.
     */
    public void queueDfuData(final byte[] data) {

        if (dfuWriteCharacteristic == null || data.length <= 0) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                int length = data.length;
                Logger.logError(logTag, "sendDfuData: " + length);

                int sentBytes = 0;
                // Example: 50 bytes with a 20-byte payload queue chunks of 20, 20 and 10, and only
                // the first is written here, and only when no earlier DFU write is in flight.
                while (length > 0) {
                    int toSend = length;

                    if (toSend > mtuPayloadSize) {
                        toSend = mtuPayloadSize;
                    }

                    byte[] chunk = new byte[toSend];
                    System.arraycopy(data, sentBytes, chunk, 0, toSend);

                    sentBytes += toSend;
                    length -= toSend;

                    dfuChunks.add(chunk);
                }

                writeNextDfuChunk();

                return null;
            }
        }.executeOnExecutor(ExecutorHolder.getInstance().getExecutor(), (Void) null);
    }

    /**
     * retries and intervalMs replace the stored tx settings for every chunk sent from now on,
     * including chunks queued by earlier calls.
     */
    public void queueWriteData(final byte[] commandData, int retries, int intervalMs) {
        txRetries = retries;
        txIntervalMs = intervalMs;
        try {
            // Example with mtuPayloadSize 20 and 45 bytes: count is 2, the remainder 5 makes it 3,
            // and the chunks cover bytes 0-19, 20-39 and 40-44. Empty data queues nothing.
            int count = (commandData.length / mtuPayloadSize);
            if(commandData.length % mtuPayloadSize != 0) {
                count++;
            }
            byte[] chunk;

            int start, end;
            for (int i = 0; i < count; i++) {
                start = (i * mtuPayloadSize);
                end = start + mtuPayloadSize;
                if( end > commandData.length ) {
                    end = commandData.length;
                }

                chunk = Arrays.copyOfRange(commandData, start, end);
                writeQueue.put(chunk);
            }

            // One chunk is sent now if no write is pending. Each further chunk waits for the write
            // completion, which calls flushWriteQueue.
            sendNextChunk();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected byte[] takeNextWrite() {
        byte[] commandData = null;
        // The poll does not wait, so a queue that another thread emptied after the size check
        // gives null, which means there is nothing to send.
        if (writeQueue.size() != 0) {
            try {
                commandData = writeQueue.poll(0, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return commandData;
    }

    /**
     * Hands sendNextChunk to the shared executor from ExecutorHolder, so callers such as the write
     * callback and the ready timer return without sending themselves.
     */
    protected final void flushWriteQueue() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                sendNextChunk();
                return null;
            }
        }.executeOnExecutor(ExecutorHolder.getInstance().getExecutor(), (Void) null);
    }

    protected final synchronized void sendNextChunk() {
        // Nothing is sent while a write is pending. Otherwise the link is marked busy before the
        // take, and freed again at once when the queue turned out to be empty.
        if (!writeReady) {
            return;
        }
        setWriteReady(false);
        byte[] commandData = takeNextWrite();
        if (commandData == null) {
            setWriteReady(true);
        } else {
            // Retries apply only when both the count and the interval are positive; otherwise the
            // chunk is written once.
            if (txRetries > 0 && txIntervalMs > 0) {
                writeCommandData(commandData, txRetries, txIntervalMs);
            } else {
                writeBytes(commandData);
            }
        }
    }

    protected final void writeBytes(byte[] commandData) {
        writeCommandData(commandData, 0, 0);

    }

    /**
     * Stores the retry settings, logs the data and writes it to txCharacteristic. Before
     * characteristics are set up nothing is sent, the chunk is dropped, and the link stays busy
     * until the 500 ms timer frees it.
     */
    protected final void writeCommandData(byte[] commandData, int retries, int intervalMs) {
        writeRetries = retries;
        writeIntervalMs = intervalMs;
        HomeActivity.logBytes("TX:", commandData, false);
        if( ByteUtils.isPrintableBytes(commandData) ) {
            Logger.logError(logTag, "WriteCommandData A:" + new String(commandData));
        } else {
            Logger.logError(logTag, "WriteCommandData H: " + ByteUtils.bytesToHex(commandData));
        }

        if(txCharacteristic != null) {
            txCharacteristic.setValue(commandData);
            writeCharacteristic(txCharacteristic);
            if( writeRetries > 0 && writeIntervalMs > 0 ) {
                startWriteRetryTimer();
            }
        }
    }

    /**
     * Returns false when the adapter or GATT object is missing or the platform refuses the write;
     * the callers in this class do not check the result.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean success = false;
        /* Before writing a characteristic the adapter and the GATT connection must be available */
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.logError(logTag, "BluetoothAdapter not initialized");
        } else {
            Logger.debugLog(logTag, "writeCharacteristic():" + characteristic.getUuid().toString());
            success = bluetoothGatt.writeCharacteristic(characteristic);
        }
        return success;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.logError(logTag, "BluetoothAdapter not initialized");
            return;
        }

        Logger.debugLog(logTag, "readCharacteristic():" + characteristic.getUuid().toString());
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * DeviceController output goes through the same chunked write queue as commands.
     */
    @Override
    public void onData(byte[] data) {
        sendCommand(data);
    }

    /**
     * Progress values are reported through onErrorCode, as there is no separate progress callback.
     */
    @Override
    public void onProgress(final int current) {
        notifyErrorCode(current);
    }

    @Override
    public void onResult(final int code) {
        notifyCodeReceived(code);
    }

    /**
     * Serial writes use the default write type, which waits for a response, unlike the primary
     * service's writes.
     */
    private void setupSerialService(BluetoothGattService correctService) {
        Logger.logError(logTag, "DX_BT04_connectGattService:" +correctService);
        txCharacteristic = correctService.getCharacteristic(serialWriteUuid);
        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        BluetoothGattCharacteristic rxCharacteristic = correctService.getCharacteristic(serialNotifyUuid);
        enableNotification(rxCharacteristic, true);
    }

    /**
     * Sets up characteristics, issues one rx read, then moves to READING_SOFTWARE_VERSION before
     * calling querySoftwareVersion, which starts its loop only in that state. A missing main
     * service stops the sequence here, though services are still announced.
     */
    private void onPrimaryServiceFound(BluetoothGattService correctService) {

        if( correctService != null ) {
            //Device ready for communications
            setupPrimaryCharacteristics(correctService);
            BluetoothGattCharacteristic rxCharacteristic = correctService.getCharacteristic(rxCharacteristicUuid);
            readCharacteristic(rxCharacteristic);

            //Query software
            DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION;
            querySoftwareVersion();
        }
    }

    /**
     * READY is set only when the serial service exists; otherwise the state stays at discovering
     * services.
     */
    private void setupSerialCharacteristics(BluetoothGattService correctSerialService) {
        if (correctSerialService == null) {
            Logger.logError(logTag, "DX_BT04_getGattService: service not available");
        } else {
            setupSerialService(correctSerialService);
            BluetoothGattCharacteristic rxCharacteristic = correctSerialService.getCharacteristic(serialNotifyUuid);
            readCharacteristic(rxCharacteristic);
            DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_READY;
        }
    }

    /**
     * Appends a name for each known flag and clears it, then reports any bits left as UNKNOWN in
     * hex. Example: 0x12 gives "NOTIFY READ " with nothing left over.
     */
    private String describeProperties(int prop) {
        String ps = "";
        if ((prop & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            ps += "BROADCAST ";
            prop &= ~BluetoothGattCharacteristic.PROPERTY_BROADCAST;
        }
        if ((prop & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
            ps += "EXTENDED_PROPS ";
            prop &= ~BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS;
        }
        if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            ps += "INDICATE ";
            prop &= ~BluetoothGattCharacteristic.PROPERTY_INDICATE;
        }
        if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            ps += "NOTIFY ";
            prop &= ~BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        }
        if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            ps += "READ ";
            prop &= ~BluetoothGattCharacteristic.PROPERTY_READ;
        }
        if ((prop & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            ps += "SIGNED_WRITE ";
            prop &= ~BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
        }
        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            ps += "WRITE ";
            prop &= ~BluetoothGattCharacteristic.PROPERTY_WRITE;
        }
        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            ps += "WRITE_NO_RESPONSE ";
            prop &= ~BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        }
        if (prop != 0) {
            ps += "UNKNOWN (0x" + ByteUtils.intToHex(prop, 4) + ")";
        }

        return ps;
    }

    /**
     * Decodes a 12-byte little-endian header: opcode in byte 0, m in byte 1, M in bytes 2-3 and
     * two 32-bit words in bytes 4-7 and 8-11; bytes past 11 travel along in echoes. Example: bytes
     * 4-7 of 00 01 00 00 give firstWord 256. Shorter packets are dropped.
     */
    private void handleDfuPacket(byte[] data) {
        if (data == null || data.length < 12) {
            Logger.logError(logTag, "receivedDfuData: packet too short");
            return;
        }
        int m = data[1] & 0xFF;
        int M = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
        int firstWord = ((data[7] & 0xFF) << 24) | ((data[6] & 0xFF) << 16) | ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
        int secondWord = ((data[11] & 0xFF) << 24) | ((data[10] & 0xFF) << 16) | ((data[9] & 0xFF) << 8) | (data[8] & 0xFF);
        Logger.logError(logTag, "receivedDfuData: " + data[0]);
        // Opcode 4 asks for a block: firstWord is its size and secondWord its offset. The reply
        // comes from the listener, and this packet is not echoed.
        if (4 == data[0]) {
            DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_PROGRESS;
            DeviceCommand.resetUpgradeTicks(secondWord);
            Logger.logError(logTag, "DfuRead: l=" + firstWord + ", o=" + secondWord);
            notifyDfuBlock(m, M, firstWord, secondWord);
        } else {
            // Every other packet is echoed back to the device, adjusted where needed
            if (1 == data[0]) {
                DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_START;
                Logger.logError(logTag, "DfuOpen: local MTU=" + firstWord + ", remote MTU=" + secondWord);

                int val;
                // Bytes 4-7 become 8192, or 2048 below Lollipop, little-endian, and bytes 10-11
                // get its low two bytes; for 8192 that is 00 20 00 00 and 00 20. The listener
                // still sees the device's original firstWord.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val = 8192;
                } else {
                    val = 2048;
                }
                data[4] = (byte) (val); data[5] = (byte) (val >> 8); data[6] = (byte) (val >> 16); data[7] = (byte) (val >> 24);
                data[10] = data[4];
                data[11] = data[5];

                notifyDfuOpened(m, M, firstWord);

            }
            // Opcode 0 ends the update; the packet is still echoed like the others.
            if (0 == data[0]) {
                DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_UPGRADE_FINISHED;
                notifyDfuFinished();
            }
            if (6 == data[0]) {
                // Swap the two 32-bit words
                byte t;
                t = data[4];
                data[4] = data[8];
                data[8] = t;
                t = data[5];
                data[5] = data[9];
                data[9] = t;
                t = data[6];
                data[6] = data[10];
                data[10] = t;
                t = data[7];
                data[7] = data[11];
                data[11] = t;
            }
            // The same array, changed in place, is sent back through the DFU chunk list; opcodes
            // not handled above are echoed unchanged.
            queueDfuData(data);
        }
    }

    /**
     * Walks the status states on the shared executor: each round sends the command for the current
     * state, then waits for a write completion, at most about one second, plus 150 ms. The loop
     * itself never changes the state, so a state that stays the same gets its command again, up to
     * 100 rounds. Reaching READING_PKS hands over to finishPksHandshake, and any other state ends
     * the loop.
     */
    public void pollStatusCommands() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                for( int i = 0; i < 100; i++ ) {

                    switch (DeviceCommand.state) {
                        case DEVICE_STATE_READING_SPEEDMODE:
                            sendCommand("gear\r\n".getBytes());
                            break;
                        case DEVICE_STATE_READING_AUDIO:
                            sendCommand("audio\r\n".getBytes());
                            break;
                        case DEVICE_STATE_READING_LANID:
                            sendCommand("lanid\r\n".getBytes());
                            break;
                        case DEVICE_STATE_READING_BRAND:
                            sendCommand("brand\r\n".getBytes());
                            break;
                        case DEVICE_STATE_READING_BATTERY:
                            sendCommand("battery\r\n".getBytes());
                            break;
                        case DEVICE_STATE_READING_AT_VERSION:
                            sendCommand("at+version\r\n".getBytes());
                            break;
                        case DEVICE_STATE_READING_STOCKWARE_VERSION:
                            sendCommand("stockware\r\n".getBytes());
                            break;
                        case DEVICE_STATE_READING_MEDIA_VERSION:
                            sendCommand("mediastore\r\n".getBytes());
                            break;
                        case DEVICE_STATE_READING_RP_APP:
                            sendCommand("rp_app\r\n".getBytes());
                            break;
                        case DEVICE_STATE_READING_RP_MEDIA:
                            sendCommand("rp_media\r\n".getBytes());
                            break;
                        case DEVICE_STATE_READING_PKS:
                            // finishPksHandshake queues on this same single-thread executor, so it
                            // starts only after this task returns.
                            finishPksHandshake();
                            return null;
                        default:
                            return null;
                    }
                    waitForWriteOrTimeout(150, 1000);
                }

                return null;
            }
        }.executeOnExecutor(executor, (Void) null);
    }

    /**
     * An interruption is logged and ends the sleep early; callers carry on.
     */
    protected void sleepMillis(long sleepMs) {

        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks writeCount timeoutMs/10 times, 10 ms apart, leaving as soon as a completion is
     * counted, then sleeps sleepMs. Example with (150, 1000): up to 100 checks, about one second,
     * then 150 ms more. A timeout below 10 ms gives no checks.
     */
    protected void waitForWriteOrTimeout(long sleepMs, long timeoutMs) {

        try {
            long elapsed = 0;
            long ticks = (timeoutMs/10);
            long oldCount = writeCount;
            while( elapsed++ < ticks ) {
                Thread.sleep(10);
                if( writeCount > oldCount ) {
                    break;
                }
            }
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the connection sequence in READY, either at once for build type 2 or after at most
     * about one second of dashboard handshake.
     */
    public void finishPksHandshake() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                if( DeviceCommand.state != DeviceCommand.DeviceState.DEVICE_STATE_READING_PKS) {
                    return null;
                }

                // For the build selected by the AppMode checks, a lanId of 2 is changed to 1 and a
                // device brand equal to the checked value is rewritten; 50 ms separate the two
                // commands.
                if( AppMode.isHxBuild() == 0 && AppMode.getBuildType() == 0 ) {

                    if(HomeActivity.lanId == 2) {
                        sendCommand("lanid=1\r\n".getBytes());
                        sleepMillis(50);
                    }

                    if (HomeActivity.deviceBrand.equals("HX")) {
                        sendCommand("brand=EVROTRO\r\n".getBytes());
                    }
                }

                if( AppMode.getBuildType() == 2 ) {
                    //update state to ready
                    DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_READY;

                } else {

                    // From software version 1.1 on, the dashboard command is written, and written
                    // again 500 ms later if the state has not left READING_PKS.
                    if (DeviceCommand.softwareVersion >= 1.1f) {

                        writeDashboardBytes(BluetoothPidCodec.getKtrCommand());
                        sleepMillis(500);
                        if( DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_READING_PKS) {
                            writeDashboardBytes(BluetoothPidCodec.getKtrCommand());
                        }
                    }

                    sleepMillis(500);

                    // After the final 500 ms wait the state is forced to READY if nothing else has
                    // moved it on.
                    if( DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_READING_PKS) {
                        DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_READY;
                        Logger.logError(logTag, "state timeout=ready.");
                    }
                }
                return null;
            }
        }.executeOnExecutor(executor, (Void) null);
    }

    /**
     * Starts the background query loop only in READING_SOFTWARE_VERSION; the state is checked
     * again inside the task because it may have changed before the task runs.
     */
    public void querySoftwareVersion() {

        if( DeviceCommand.state != DeviceCommand.DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION ) {
            // Outside the query step it answers at once with a synthetic line built from the
            // stored firmware version, delivered to the listener as if it had been received.
            String fakeLine = "software version:" + DeviceCommand.firmwareVersion;
            notifyDataReceived(fakeLine.getBytes());
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                if( DeviceCommand.state != DeviceCommand.DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION ) {
                    return null;
                }

                // Up to 100 rounds about 300 ms apart: re-enable and read rx, then send the
                // software command. Once handleReceivedText has moved the state, the next round
                // stops before sending.
                for( int i = 0; i < 100; i++ ) {

                    BluetoothGattService mainService = getMainService();
                    BluetoothGattCharacteristic rxCharacteristic = mainService.getCharacteristic(rxCharacteristicUuid);
                    enableNotification(rxCharacteristic, true);
                    readCharacteristic(rxCharacteristic);

                    sleepMillis(300);

                    if( DeviceCommand.state != DeviceCommand.DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION ) {
                        return null;
                    }

                    sendCommand("software\r\n".getBytes());
                    if( DeviceCommand.firmwareVersion != 0 || DeviceCommand.state != DeviceCommand.DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION ) {
                        return null;
                    }
                }
                return null;
            }
        }.executeOnExecutor(executor, (Void) null);
    }

    /**
     * Logs every discovered service before the lookup; returns null with no GATT object or when
     * the serial service is absent.
     */
    public BluetoothGattService getSerialService() {
        if (this.bluetoothGatt == null) return null;

        logServices(this.bluetoothGatt);

        return this.bluetoothGatt.getService(BluetoothConnection.serialServiceUuid);
    }

    public BluetoothGattService getMainService() {
        if (this.bluetoothGatt == null) return null;

        return this.bluetoothGatt.getService(BluetoothConnection.mainServiceUuid);
    }

    /**
     * Example: a buffer of "ok\r\nab" yields the line "ok\r\n", long enough to be handled, and
     * keeps "ab" for the next notification.
     */
    protected void handleReceivedText(byte[] currentText) {
        if (currentText.length <= 0) {
            return;
        }

        dataReceived = true;

        // DeviceController may claim the whole notification first; claimed bytes never reach the
        // line buffer.
        if (protocolHandler.handleReceivedData(currentText)) {
            return;
        }

        String newChunk = new String(currentText);
        lineBuffer.append(newChunk);
        String historyLine = lineBuffer.toString();

        // Each complete line of a notification is taken in turn; text after the last "\n" stays
        // buffered until later notifications arrive, and so does a buffer of newlines only.
        while (historyLine.contains("\n") && historyLine.length() > 1) {

            String[] parsedLines = historyLine.split("\n");
            if (parsedLines.length >= 1) {
                String parsedLine = parsedLines[0];
                parsedLine += "\n";
                lineBuffer.delete(0, parsedLine.length());
                historyLine = lineBuffer.toString();
                // Lines of two characters or fewer, such as a bare "\r\n", are removed from the
                // buffer without being handled.
                if (parsedLine.length() > 2) {
                    Logger.logError(logTag, "RX LineData: " + parsedLine);
                    // A line DeviceController accepts as a response is not forwarded; every other
                    // line reaches the listener with its trailing newline, after the
                    // software-version check below.
                    if (!protocolHandler.handleResponse(parsedLine)) {
                        if ((legacyProtocol == false) || DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION) {

                            if( BluetoothPidCodec.isSoftwareVersion(parsedLine) ) {
                                if( DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_READING_SOFTWARE_VERSION ) {
                                    DeviceCommand.firmwareVersion = BluetoothPidCodec.parseColonVersion(parsedLine);
                                    DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_READING_SPEEDMODE;
                                    Logger.logError(logTag, "SoftwareVersion:" + DeviceCommand.firmwareVersion);

                                    // Dashboard notifications are enabled on the first software
                                    // reply of a session only.
                                    if (softwareQueried == false) {
                                        BluetoothGattService mainService = getMainService();
                                        BluetoothGattCharacteristic rdbCharacteristic = mainService.getCharacteristic(rdbCharacteristicUuid);
                                        enableNotification(rdbCharacteristic, true);
                                        readCharacteristic(rdbCharacteristic);
                                        softwareQueried = true;
                                    }

                                    //Query additional parts if needed
                                    pollStatusCommands();
                                }
                            }
                        }
                        notifyDataReceived(parsedLine.getBytes());
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * Raw command-mode data skips DeviceController and the line buffer entirely.
     */
    protected void handleRawData(byte[] currentText) {
        if (currentText.length <= 0) {
            return;
        }

        notifyDataReceived(currentText);
    }

    protected void forwardDashboard(byte[] currentText) {

        notifyDashboardData(currentText);
    }

    /**
     * Returns the shared DeviceCommand fields, the write queue, the line buffer and all DFU state
     * to their start values and leaves command mode; the GATT object and the non-DFU
     * characteristics are kept. The listener is registered again right after
     * DeviceController.resetDevice.
     */
    public void reset() {
        DeviceCommand.state = DeviceCommand.DeviceState.DEVICE_STATE_DISCONNECTED;
        writeQueue.clear();
        protocolHandler.resetDevice();
        protocolHandler.setListener(this);
        this.softwareQueried = false;
        DeviceCommand.firmwareVersion = 0.0f;
        DeviceCommand.firmwareVersionString = "";
        DeviceCommand.softwareVersion = 0.0f;
        DeviceCommand.softwareVersionCode = 0;
        DeviceCommand.hardwareVersion = 1;
        DeviceCommand.deviceType = 0;
        DeviceCommand.deviceSubType = 0;
        this.setCommandMode(false);
        this.connected = false;
        if (lineBuffer.length() > 0) {
            lineBuffer.delete(0, lineBuffer.length());
        }

        dfuModel = 0;
        dfuSubmodel = 0;
        dfuConfig = 0;
        dfuNotifyCharacteristic = null;
        dfuWriteCharacteristic = null;
        dfuChunks.clear();
        dfuWriting = false;
        bytesSinceDelay = 0;
    }

    public void startUpgrade() {
        protocolHandler.startUpgrade();
    }

}
