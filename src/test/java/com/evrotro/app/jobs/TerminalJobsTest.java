/*
 * Opens the terminal by a hidden path (Settings, the info screen, a long press on the device name
 * and then on the developer icon) and sends commands to the board. The first test checks that a
 * command reaches the board, that its reply shows on screen and lands in a terminal log file, and
 * that a two-line reply is shown whole. The second checks that the terminal closes if it is opened
 * while the service connection is gone.
 */
package com.evrotro.app.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.evrotro.app.service.CoreServiceConnection;
import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.ui.settings.activity.TerminalActivity;
import com.koofy.evrotro.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import standin.AndroidHost;
import standin.board.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TerminalJobsTest extends JobBase {
    @Test
    public void terminalCommand() throws Exception {
        Board b = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        connect().findViewById(R.id.btnNavSettings).performClick();
        AndroidHost.run(300).findViewById(R.id.vgInfoLayer).performClick();
        AndroidHost.run(300).findViewById(R.id.tvDeviceName).performLongClick();
        // Runs 1.5 s before this second long press so the icon it needs is on screen.
        AndroidHost.run(1500).findViewById(R.id.ivOpenDev).performLongClick();
        Activity t = AndroidHost.run(500);
        ((EditText) t.findViewById(R.id.edEnterCommand)).setText("software");
        t.findViewById(R.id.btnSendCommand).performClick();
        AndroidHost.run(1000);
        assertEquals("software", b.commands.get(b.commands.size() - 1));
        assertTrue(AndroidHost.text(t.getWindow().getDecorView()).contains("software version: 1.14\n"));
        File[] logs = new File(AppPaths.evrotroTerminal).listFiles();
        assertEquals(1, logs.length);
        // The file keeps the reply's \r\n line ending while the screen shows a plain newline.
        assertEquals("software version: 1.14\r\n", new String(Files.readAllBytes(logs[0].toPath())));
        ((EditText) t.findViewById(R.id.edEnterCommand)).setText("battery");
        t.findViewById(R.id.btnSendCommand).performClick();
        AndroidHost.run(1000);
        // One list entry per command sent so far: software, then battery.
        assertEquals(2, ((RecyclerView) t.findViewById(R.id.rvDataList)).getChildCount());
        // Makes the next software reply span two lines; both must show in one block.
        b.software = "1.14\r\nsoftware build: 7";
        ((EditText) t.findViewById(R.id.edEnterCommand)).setText("software");
        t.findViewById(R.id.btnSendCommand).performClick();
        AndroidHost.run(1000);
        assertTrue(AndroidHost.text(t.getWindow().getDecorView()).contains("software version: 1.14\nsoftware build: 7\n"));
    }

    @Test
    public void terminalOpenedBeforeTheServiceIsBoundCloses() {
        // Reports the service as disconnected, with no component name, before the terminal starts.
        CoreServiceConnection.getInstance().onServiceDisconnected(null);
        assertTrue(AndroidHost.start(new Intent(app, TerminalActivity.class)).isFinishing());
    }
}
