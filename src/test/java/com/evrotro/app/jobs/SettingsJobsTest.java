/*
 * Drives the Settings screen of a connected board through its options: voice prompts, the protocol
 * log, the tuning screen, changing device and the firmware check. settings() connects through
 * JobBase and keeps Home in the home field, which protocolLogOff needs to back out of both
 * screens. tap clicks, lets the app run 300 ms and returns the text of any alert that alert finds
 * among the support fragments. The board's commands list shows what the app sent.
 */
package com.evrotro.app.jobs;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.evrotro.app.service.BLECoreService;
import com.evrotro.app.service.CoreServiceConnection;
import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.ui.main.activity.BLEScanActivity;
import com.evrotro.app.ui.settings.activity.TuningActivity;
import com.evrotro.app.widgets.dialog.AlertDialogFragment;
import com.koofy.evrotro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.AndroidHost;
import standin.board.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsJobsTest extends JobBase {
    /**
     * Set only by settings(), so it is meaningful only after that call.
     */
    private Activity home;

    /** Connects the board, taps Settings on Home; returns the Settings screen. */
    private Activity settings() {
        home = connect();
        home.findViewById(R.id.btnNavSettings).performClick();
        // Whatever activity is on top after 300 ms is taken to be Settings.
        return AndroidHost.run(300);
    }

    /** Clicks the view, lets the app run; returns the text of the alert dialog on screen, or null. */
    private static String tap(Activity a, int id) {
        a.findViewById(id).performClick();
        AndroidHost.run(300);
        // Null when no alert fragment with a view is on screen.
        return alert(a) == null ? null : AndroidHost.text(alert(a).getView());
    }

    private static AlertDialogFragment alert(Activity a) {
        for (Fragment f : ((AppCompatActivity) a).getSupportFragmentManager().getFragments())
            if (f instanceof AlertDialogFragment && f.getView() != null) return (AlertDialogFragment) f;
        return null;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void voicePromptsOff() {
        Board b = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        Activity s = settings();
        assertEquals(View.VISIBLE, s.findViewById(R.id.vgSoundLayer).getVisibility());
        // Cleared after the connection sequence so the list holds only what the tap sends.
        b.commands.clear();
        tap(s, R.id.suvOnoff);
        assertEquals(Arrays.asList("audio=0"), b.commands);
        assertEquals(0, b.audio);
    }

    @Test
    public void protocolLogOff() throws Exception {
        Board b = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        Activity s = settings();
        // The first file in the logs directory, which the connection sequence has already filled,
        // including the TX:software line.
        File log = new File(AppPaths.evrotroLogs).listFiles()[0];
        assertTrue(read(log).contains("TX:software"));
        tap(s, R.id.suvLogOnoff);
        // Size taken after logging is switched off; a speed reading pushed afterwards and 1.5 s of
        // running must leave it unchanged.
        long size = log.length();
        b.pushSpeed(12.5, 77);
        AndroidHost.run(1500);
        assertEquals(size, log.length());
        // Backing out of Settings and then Home writes the choice to settings.txt as "noLogs":1.
        s.onBackPressed();
        home.onBackPressed();
        assertTrue(read(new File(app.getFilesDir(), "settings.txt")).contains("\"noLogs\":1"));
        AndroidHost.run(300);
        // Reads the service's private listeners list by reflection; the closed Settings screen
        // must no longer be in it.
        Field listeners = BLECoreService.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(CoreServiceConnection.getInstance().getService())).contains(s));
    }

    @Test
    public void tunePid2() {
        Board b = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        // Seeded values the tuning screen loads, which is why both pid2 and pid2d must appear
        // among the commands.
        b.pid2 = new float[]{4.0f, 5.5f, 0.3f};
        tap(settings(), R.id.vgPerformanceLayer);
        Activity t = AndroidHost.current;
        assertTrue(t instanceof TuningActivity);
        assertTrue(b.commands.containsAll(Arrays.asList("pid2", "pid2d")));
        View power = t.findViewById(R.id.seekBarPower);
        // Drags along the bar's vertical middle: down at half width, move to 80%, up at full
        // width, 50 ms apart; the screen then shows Power 10.0.
        float y = power.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        power.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, power.getWidth() / 2f, y, 0));
        power.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, power.getWidth() * 0.8f, y, 0));
        power.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, power.getWidth(), y, 0));
        assertTrue(AndroidHost.text(t.getWindow().getDecorView()).contains("Power\n10.0\n"));
        t.onBackPressed();
        AndroidHost.run(300);
        // On leaving, the app writes pid2 once more: the first value becomes 5.00 while 5.50 and
        // 0.30 keep their seeded values.
        assertEquals("pid2=5.00,5.50,0.30", b.commands.get(b.commands.size() - 1));
        assertEquals(5.0f, b.pid2[0], 0.001f);
    }

    @Test
    public void changeDevice() {
        Board b = Board.reset(3, 1, 0, "BLE KOOFY 1.2");
        Activity s = settings();
        assertTrue(tap(s, R.id.vgDeviceLayer).contains("Change device"));
        // Confirming the change-device alert drops the link and brings the scan screen to the top.
        alert(s).getView().findViewById(R.id.btnConfirm).performClick();
        assertFalse(b.connected);
        assertTrue(AndroidHost.run(300) instanceof BLEScanActivity);
    }

    /** Connects the board, taps Upgrade in Settings; returns the Settings screen once a toast or dialog shows. */
    private Activity checkUpdate() {
        Activity s = settings();
        // Clears earlier toasts so the wait below reacts only to what this tap shows.
        ShadowToast.reset();
        s.findViewById(R.id.vgUpgradeLayer).performClick();
        // Waits up to 10 s for either outcome, a toast or an alert, whichever comes first.
        until(() -> ShadowToast.shownToastCount() > 0 || alert(s) != null, 10000);
        return s;
    }

    @Test
    public void checkFirmwareUpdate() {
        // 1.20 is the version the server file for 1, 1, 0 lists (see AppModeRulesTest), so the app
        // reports the firmware as newest.
        Board.reset(1, 1, 0, "BLE KOOFY 1.2").software = "1.20";
        checkUpdate();
        assertEquals(app.getString(R.string.upgrade_firmware_newest), ShadowToast.getTextOfLatestToast());
        // Each checkUpdate connects anew, so the link is dropped between the three cases.
        dropLink();
        Board.reset(1, 2, 0, "BLE KOOFY 1.2"); // no swr1_2_0.txt on the server
        checkUpdate();
        assertEquals(app.getString(R.string.network_connection_failed), ShadowToast.getTextOfLatestToast());
        dropLink();
        // Without the software override the app offers 1.20 with its release notes.
        Board b = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        Activity s = checkUpdate();
        assertTrue(AndroidHost.text(alert(s).getView()).startsWith(
                "New in firmware version 1.20\n\nFaster start-up.\nSmoother speed readout.\n\n"));
        alert(s).getView().findViewById(R.id.btnConfirm).performClick();
        // Confirming the offer makes the app send factory to the board within 3 s.
        until(() -> b.commands.contains("factory"), 3000);
        assertTrue(b.commands.contains("factory"));
    }
}
