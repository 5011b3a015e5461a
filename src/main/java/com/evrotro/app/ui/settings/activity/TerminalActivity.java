/*
 * Shows a raw terminal for the connected device. Incoming bytes are split into lines for a list
 * view and also appended to a timestamped text file, and typed text is sent to the device. When
 * getBuildType returns 4, afterCreate connects to the address passed in the intent and sets
 * connectingToDevice. From then on, incoming frames feed UpgradeController, its next frame is
 * written back, and typed text is parsed as test commands instead. UpgradeController is static and
 * reports through setCallback, which routes its progress and messages into the same line view.
 */
package com.evrotro.app.ui.settings.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.koofy.evrotro.R;
import com.evrotro.app.UpgradeController;
import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.util.ByteUtils;
import com.evrotro.app.util.DateFormatter;
import com.evrotro.app.util.Logger;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.modules.bluetooth.BluetoothConnection;
import com.evrotro.app.modules.bluetooth.BluetoothSession;
import com.evrotro.app.service.BLECoreService;
import com.evrotro.app.service.CoreServiceConnection;
import com.evrotro.app.ui.base.BaseActivity;
import com.evrotro.app.ui.settings.adapter.TerminalDataAdapter;
import com.evrotro.app.widgets.SuperImageButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the BLE service, the SPP session and UpgradeController; only the BLE listener is
 * registered in initData.
 */
public class TerminalActivity extends BaseActivity implements View.OnClickListener, UpgradeController.UpgradeCallback, BluetoothSession.SessionListener, BLECoreService.Listener {
    /**
     * Never changed in this class, so the BLE branches run and the SPP branches in onClick and
     * onDestroy are skipped.
     */
    private static boolean useSpp = false;
    protected static final String logTag = "SW->" + TerminalActivity.class.getSimpleName();
    protected BLECoreService bleService;
    protected SuperImageButton backButton;
    protected RecyclerView logList;
    protected TerminalDataAdapter logAdapter;
    protected EditText commandInput;
    protected Button sendButton;
    protected TextView bufferText;
    protected List<String> logLines;
    /**
     * Holds the current partial line. lastByte keeps the previous byte so that a carriage return
     * can clear the line.
     */
    protected StringBuilder lineBuffer = new StringBuilder();
    protected byte lastByte;
    /**
     * Opened by the first writeToFile and closed in onDestroy.
     */
    protected BufferedWriter logWriter;
    /**
     * Set by a mode-4 connect; data then goes to the upgrade exchange of this terminal only.
     */
    private boolean connectingToDevice = false;

    /**
     * Returns 0 for text that is not a number, so "test case x" runs test case 0, which only
     * prints its header.
     */
    private int parseIntOrZero(String str) {
        int val = 0;
        try {
            val = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Test cases 2 to 5 send the next frame and then feed back a test reply built with index 1,
     * 2, 3 or 3. This simulates the device asking for the next step.
     */
    private void runTestCase(int testCase) {
        appendText("test case: " + testCase + "\r\n");
        byte[] bytes;
        switch (testCase) {
            case 1:
                bytes = UpgradeController.next();
                if(bytes == null) {

                } else {
                    logData("send", bytes);
                }
                break;
            case 2:
                bytes = UpgradeController.next();
                if(bytes == null) {

                } else {
                    logData("send", bytes);
                }

                UpgradeController.onFrame(UpgradeController.buildTestReply(1));
                break;
            case 3:
                bytes = UpgradeController.next();
                if(bytes == null) {

                } else {
                    logData("send", bytes);
                }

                UpgradeController.onFrame(UpgradeController.buildTestReply(2));
                break;
            case 4:
                bytes = UpgradeController.next();
                if(bytes == null) {

                } else {
                    logData("send", bytes);
                }

                UpgradeController.onFrame(UpgradeController.buildTestReply(3));
                break;
            case 5:
                bytes = UpgradeController.next();
                if(bytes == null) {

                } else {
                    logData("send", bytes);
                }

                UpgradeController.onFrame(UpgradeController.buildTestReply(3));
                break;
        }
    }

    private void runCommand(String command) {
        if (isLoading()) {
            hideLoading();
        }
        // Words are split on single spaces. "test init" sets the callback, configures and resets;
        // "test reset" only resets; "test case N" runs a test case and returns without resetting.
        // Anything else is echoed back as invalid.
        String[] args = command.split(" ");
        if (args.length > 1 && args[0].equals("test")) {
            int action = -1;
            switch (args[1]) {
                case "init":
                    action = 0;
                    break;
                case "reset":
                    action = 1;
                    break;
                case "case":
                    action = 2;
                    break;
            }
            switch (action) {
                case 0:
                    UpgradeController.setCallback(this);
                    // The same configuration is used when a device connection starts in
                    // onConnected.
                    UpgradeController.configure(20, 1600, 5000);
                    break;
                case 1:
                    break;
                case 2:
                    if (args.length > 2) {
                        runTestCase(parseIntOrZero(args[2]));
                    }
                    return;
                default:
                    appendText("invalid command option: " + args[1] + "\r\n");
                    return;
            }
            // Reached only by init and reset, and the echo confirms which of the two ran.
            UpgradeController.reset();
            appendText("test " + args[1] + "\r\n");
        } else {
            appendText("invalid command: " + command + "\r\n");
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_terminal);
        backButton = findViewById(R.id.btnBack);
        logList = findViewById(R.id.rvDataList);
        bufferText = findViewById(R.id.tvDataBuffer);
        commandInput = findViewById(R.id.edEnterCommand);
        sendButton = findViewById(R.id.btnSendCommand);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Without a bound service the screen closes at once; afterCreate checks isFinishing, so it
        // never uses the null service.
        if (!useSpp) {
            bleService = CoreServiceConnection.getInstance().getService();
            if (bleService == null) {
                finish();
                return;
            }
            bleService.addListener(this);
            // Sets legacyProtocol on the shared connection; nothing in this class sets it back.
            BluetoothConnection.getInstance().legacyProtocol = true;
        }

        logLines = new ArrayList<>();
        logAdapter = new TerminalDataAdapter(logLines);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        logList.setLayoutManager(llm);
        logList.setHasFixedSize(true);
        logList.setAdapter(logAdapter);
        logWriter = null;
    }

    @Override
    protected void setupListeners(Bundle savedInstanceState) {
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        if (isFinishing()) {
            return;
        }
        if (!useSpp) {
            bleService.enableNotifications(true);
        }
        // The loading dialog is shown only if not yet connected. onConnected hides it;
        // onDisconnected hides it only while connectingToDevice is set.
        if (AppMode.getBuildType() == 4) {
            if (!BluetoothConnection.getInstance().isConnected()) {
                showLoading(getString(R.string.ble_device_connecting));
            }
            String deviceAddress = getIntent().getStringExtra("EXTRA_DEVICE_ADDRESS");
            bleService.connectDevice(deviceAddress, 3);
            connectingToDevice = true;
        }
    }

    /**
     * CR bytes (13) are dropped but remembered, LF (10) ends a line, and any other byte after a CR
     * first clears the line, so "ab\rcd\n" shows "cd". A line longer than 1000 characters is
     * flushed early.
     */
    protected void appendBytes(byte[] data) {
        for (int i=0;i<data.length;i++) {
            byte b = data[i];
            if (b != 13) {
                if (b == 10) {
                    flushLine();
                } else {
                    if (lastByte == 13) {
                        lineBuffer.delete(0, lineBuffer.length());
                    }
                    byte[] a = {b};
                    lineBuffer.append(new String(a));

                    if (lineBuffer.length() > 1000) {
                        flushLine();
                    }
                }
            }
            lastByte = b;
        }
    }

    protected void appendText(String text) {
        appendBytes(text.getBytes());
    }

    /**
     * The first write opens one file, named by timestamp, in the folder chosen by isHxBuild.
     * Later writes append to it and flush each time.
     */
    protected void writeToFile(byte[] data) {
        try {
            if (logWriter == null) {
                String path;
                if (AppMode.isHxBuild() == 1) {
                    path = AppPaths.hxwheelTerminal;
                } else {
                    path = AppPaths.evrotroTerminal;
                }
                File folder = new File(path);
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                long time = System.currentTimeMillis();
                String formatTime = DateFormatter.formatTime(time, "yyyy-MM-dd HH:mm:ss");
                String fileName = formatTime + ".txt";
                // The colons from the time pattern become underscores, giving names of the form
                // yyyy-MM-dd HH_mm_ss.txt.
                fileName = fileName.replace(":", "_");
                File file = new File(path, fileName);

                FileOutputStream outputStream = new FileOutputStream(file);

                logWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));
            }
            logWriter.write(new String(data));
            // Flushing after each write keeps the file in step with what the screen shows.
            logWriter.flush();
        }catch (IOException e) {
            // A failed open leaves logWriter null, so the next write tries to open a new file.
            e.printStackTrace();
        }
    }

    @Override
    public void onRssiRead(int rssi) {
    }

    /**
     * Only a connect started by afterCreate drives the exchange: the controller is configured,
     * reset and asked for its first frame, which is written with writeRaw. onServicesDiscovered
     * also calls this method, so each call restarts the exchange from reset.
     */
    @Override
    public void onConnected() {
        Logger.debugLog(logTag, "onDeviceConnected: " + connectingToDevice);
        if (connectingToDevice) {
            UpgradeController.setCallback(this);
            UpgradeController.configure(20, 1600, 5000);
            UpgradeController.reset();
            byte[] first = UpgradeController.next();
            if (first != null) {
                logData("send", first);
                bleService.writeRaw(first, 3, 300);
            }
            hideLoading();
            showToastRes(R.string.bel_device_connect_succeed);
        }
    }

    @Override
    public void onDisconnected() {
        if (connectingToDevice) {
            if (isLoading()) {
                hideLoading();
            }
            showToastRes(R.string.bel_device_connect_failed);
        }
    }

    @Override
    public void onTxQueueChanged(int remaining) {
    }

    /**
     * Each frame is shown as hex in the view and logged under the "dbg" tag.
     */
    protected void logData(String text, byte[] bytes) {
        appendText(text + ":" + ByteUtils.bytesToHex(bytes) + "\r\n");
        Logger.debugLog("dbg", text + ":" + ByteUtils.bytesToHex(bytes));
    }

    @Override
    public void onProgress(int progress) {
        appendText("progress: " + progress + "%\r\n");
    }

    @Override
    public void onMessage(int state, String msg) {
        appendText("state: " + state + ", msg: " + msg + "\r\n");
        Logger.debugLog("dbg", "state: " + state + ", msg: " + msg);
    }

    @Override
    public void onServicesDiscovered() {
        onConnected();
    }

    @Override
    public void onDashboardData(byte[] data) {

    }

    @Override
    public void onDataReceived(byte[] data) {
        // In upgrade mode every received frame is passed to UpgradeController, and any frame it
        // returns is written back at once, so the exchange moves forward one reply at a time and
        // nothing goes to the file. Otherwise the data is shown and saved.
        if (connectingToDevice) {
            logData("received", data);
            UpgradeController.onFrame(data);
            byte[] bytes = UpgradeController.next();
            if (bytes != null) {
                logData("send", bytes);
                bleService.writeData(bytes);
            }
        } else {
            Logger.debugLog(logTag, "onReceivedCommand:" + new String(data));
            appendBytes(data);
            writeToFile(data);
        }
    }

    @Override
    public void onCodeReceived(int code) {

    }

    @Override
    public void onErrorCode(int code) {

    }

    /**
     * Adds the buffered line to the list, empties the buffer, trims the list against a cap of 250
     * and scrolls to the newest entry.
     */
    protected void flushLine() {
        if (!connectingToDevice) {
            Logger.debugLog(logTag, "BufferData: " + lineBuffer);
        }
        logLines.add(lineBuffer.toString());
        lineBuffer.delete(0, lineBuffer.length());
        // len counts the lines over the cap of 250. With 252 lines, len is 2, and two entries are
        // removed before the adapter refreshes.
        int max = 250;
        int len = logLines.size() - max;
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                logLines.remove(i);
            }
        }
        logAdapter.notifyDataSetChanged();
        logList.scrollToPosition(logAdapter.getItemCount() - 1);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            onBackPressed();
        } else if (view == sendButton) {
            if (commandInput.getText().length() > 0) {
                String text = commandInput.getText().toString();
                commandInput.setText("");
                // In upgrade mode typed text is treated as a test command and is not sent to the
                // device.
                if (connectingToDevice) {
                    runCommand(text);
                } else if (useSpp) {
                    BluetoothSession.getInstance().write(text.getBytes());
                } else {
                    bleService.sendCommand(text);
                }
            }
        }
    }

    @Override
    public void onBtStateChanged(int state) {

    }

    @Override
    public void onBtConnected() {
        Logger.debugLog(logTag, "SPP:onBTConnected");
        BluetoothSession btSession = BluetoothSession.getInstance();
        // On an SPP connect the terminal sends the text command "software" ending in CR LF.
        String command = "software\r\n";
        btSession.write(command.getBytes());
    }

    @Override
    public void onBtDisconnected() {
        Logger.debugLog(logTag, "SPP:onBTDisconnected");
    }

    @Override
    public void onBtData(byte[] data) {
        // In upgrade mode SPP data is ignored. Otherwise non-printable data is logged as hex and
        // printable data as text, before it is shown and saved.
        if (!connectingToDevice) {
            if (!ByteUtils.isPrintableBytes(data)) {
                Logger.logError(logTag, "onBTReceivedData ->  " + ByteUtils.bytesToHex(data));
            } else {
                Logger.logError(logTag, "onBTReceivedData -> "+ new String(data));
            }
            appendBytes(data);
            writeToFile(data);
        }
    }

    @Override
    public void onBtErrorCode(int errorCode) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (useSpp) {
            BluetoothSession.getInstance().setListener(null);
        } else if (bleService != null) {
            bleService.enableNotifications(false);
            bleService.removeListener(this);
        }
        // Closing releases the log file opened by writeToFile; it stays null if nothing was ever
        // written.
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
