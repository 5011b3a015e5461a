/*
 * Checks two files the app writes on its own: a crash report when a thread dies from an uncaught
 * exception, and a debug log switched on by long-pressing the scan screen's logo. Each test reads
 * its file through onlyFile and matches it with one regular expression covering both the
 * timestamped file name and the text.
 */
package com.evrotro.app.jobs;

import android.content.Intent;
import android.view.View;

import com.evrotro.app.modules.bluetooth.DeviceCommand;
import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.ui.main.activity.BLEScanActivity;
import com.koofy.evrotro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.board.Board;
import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogJobsTest extends JobBase {
    /**
     * Fails unless the directory holds exactly one file, then joins its name and its body with
     * "\n" so a single pattern can check both.
     */
    private static String onlyFile(String dir) throws Exception {
        File[] files = new File(dir).listFiles();
        assertEquals(1, files.length);
        return files[0].getName() + "\n" + new String(Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void crashReportToFile() throws Exception {
        Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        final Throwable[] system = new Throwable[1];
        // Installed before the scan screen starts, so whatever the app sets up on start finds this
        // as the existing default handler; the last assertion expects the crash to reach it as
        // well.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> system[0] = e); // Android's own handler
        AndroidHost.start(new Intent(app, BLEScanActivity.class));
        // The exception carries a cause, so the report must show the top exception and then its
        // cause after the Cause separator line.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom", new java.io.IOException("no route"));
        });
        worker.start();
        // The uncaught handler runs on the dying thread before it ends, so after join the report
        // is already on disk.
        worker.join();
        String report = onlyFile(AppPaths.evrotroDiag);
        // The name is stack_trace followed by a date and a time with underscores in brackets; (?s)
        // lets .* run across lines.
        assertTrue(report, report.matches("(?s)stack_trace\\(\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d\\)\\.txt\n"
                + "java.lang.IllegalStateException: boom\n.*--------- Cause ---------\n\njava.io.IOException: no route\n.*"));
        assertEquals("boom", system[0].getMessage());
    }

    @Test
    public void debugLogToFile() throws Exception {
        Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        View board = scanList().getChildAt(0);
        View logo = AndroidHost.current.findViewById(R.id.ivScanTitleLogo);
        // The second long press must not turn the log off again; it only reports that it is
        // already on.
        logo.performLongClick();
        assertEquals("Enabling debug log...", ShadowToast.getTextOfLatestToast());
        logo.performLongClick();
        assertEquals("Debug log is already enabled", ShadowToast.getTextOfLatestToast());
        // Connects from the same scan screen rather than through connect(), which would start a
        // fresh one.
        board.findViewById(R.id.btnDeviceConnect).performClick();
        until(() -> DeviceCommand.state == DeviceCommand.DeviceState.DEVICE_STATE_READY, 20000);
        String log = onlyFile(AppPaths.evrotroTerminal);
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d\\.txt\n.*"
                + "\\d\\d:\\d\\d:\\d\\d\\.\\d{3} SW->BLEScanActivity: device name=EVROTRO123456\n.*"));
    }
}
