/*
 * End-to-end dashboard checks that connect to a Board and watch both sides. The Board's commands
 * and dashboard lists record what the app sent, its push and change methods feed values back, and
 * AndroidHost.run lets time pass and returns the current activity. The tests cover the connect
 * handshake and live values, riding-mode sync in both directions, the local speed-unit switch, the
 * identity report to FirmwareServer, and exiting with a double back press.
 */
package com.evrotro.app.jobs;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.evrotro.app.ui.main.activity.BLEScanActivity;
import com.koofy.evrotro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.stream.Collectors;

import standin.AndroidHost;
import standin.board.Board;
import standin.server.FirmwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Dashboard, riding mode, speed unit, identity + alive report, double-back. */
public class DashboardJobsTest extends JobBase {
    static String shown(Activity home, int id) {
        // Line breaks are dropped so that multi-line views compare as one string.
        return AndroidHost.text(home.findViewById(id)).replace("\n", "");
    }

    @Test
    public void connectShowsLiveSpeedAndBatteryUntilTheLinkDrops() {
        Board board = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        board.streaming = false;
        Activity home = connect();
        assertEquals("Device connected", ShadowToast.getTextOfLatestToast());
        // The connect handshake sends these queries in exactly this order.
        assertEquals(Arrays.asList("software", "gear", "audio", "lanid", "brand", "battery", "ulcs=0"), board.commands);
        board.pushSpeed(12.5, 77);
        AndroidHost.run(300);
        // The pushed speed 12.5 appears unchanged in km/h, and the battery appears as a
        // percentage.
        assertEquals("12.5", shown(home, R.id.dtvMaxSpeed));
        assertEquals("77%", shown(home, R.id.tvBatteryPercent));
        board.dropLink();
        // Losing the link returns the app to the scan screen within two seconds.
        assertTrue(until(() -> AndroidHost.current instanceof BLEScanActivity, 2000));
        assertEquals("Device disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeAndLearnerTapSetTheBoardsModeAndTheBoardsModeMovesThePager() {
        Board board = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        Activity home = connect();
        ViewPager pager = home.findViewById(R.id.vpEvroTroMode);
        pager.setCurrentItem(1);
        home.findViewById(R.id.suvLearnerMode).performClick();
        AndroidHost.run(300);
        // Only mode writes contain a comma: paging to index 1 sends mode 2 with learner 0, and the
        // learner tap then sends 2,1.
        assertEquals(Arrays.asList("2,0", "2,1"), board.dashboard.stream().filter(s -> s.contains(",")).collect(Collectors.toList()));
        assertEquals(2, board.mode);
        assertEquals(1, board.learner);
        board.changeMode(3);
        AndroidHost.run(300);
        // When the board switches to mode 3, the pager moves to index 2, one less than the mode.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void speedUnitToggleShowsMphAndSendsNothing() {
        Board board = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        board.streaming = false;
        Activity home = connect();
        board.pushSpeed(12.5, 77);
        AndroidHost.run(300);
        int sent = board.commands.size() + board.dashboard.size();
        home.findViewById(R.id.suvSpeedUnit).performClick();
        AndroidHost.run(300);
        assertEquals("mph", shown(home, R.id.tvMapSpeedUnit));
        // 12.5 km/h is about 7.77 mph, shown to one decimal place as 7.8.
        assertEquals("7.8", shown(home, R.id.dtvMaxSpeed));
        // The unit switch is local only: the count of sent messages stays the same.
        assertEquals(sent, board.commands.size() + board.dashboard.size());
    }

    @Test
    public void identityHandshakeEndsInOneAliveReport() {
        Board board = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        board.lanid = 2;
        board.brand = "";
        FirmwareServer.alive().clear();
        connect();
        assertTrue(until(() -> !FirmwareServer.alive().isEmpty(), 5000));
        // With this board, the app writes lanid=1 and sends three dashboard messages before
        // reporting.
        assertTrue(board.commands.contains("lanid=1"));
        assertEquals(Arrays.asList("KTR", "KSR", "KAR"), board.dashboard);
        // The report still carries lanid=2 as read, not the lanid=1 that was just written.
        assertEquals(Arrays.asList("user=ip=EVROTRO123456,firmware=1.14,hardware=1.1.0,brand=EVROTRO,lanid=2,battery=80,AppVer=0.0,App=com.koofy.evrotro"),
                FirmwareServer.alive());
    }

    @Test
    public void aSecondBoardReportsOnlyItsOwnIdentity() {
        Board first = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        first.name = "EVROTRO8C41D2";
        first.software = "1.17";
        first.brand = "HX";
        first.lanid = 2;
        first.battery = 42;
        FirmwareServer.alive().clear();
        connect();
        assertTrue(until(() -> FirmwareServer.alive().size() == 1, 5000));
        first.dropLink();
        AndroidHost.run(300);
        // The hardware digits 3, 1, 2 appear as hardware=3.1.2 in the second report.
        Board second = Board.reset(3, 1, 2, "BLE KOOFY 1.2");
        second.name = "HX5E0917";
        second.software = "2.31";
        second.brand = "PARTNER";
        second.lanid = 4;
        connect();
        assertTrue(until(() -> FirmwareServer.alive().size() == 2, 5000));
        assertTrue(first.commands.containsAll(Arrays.asList("lanid=1", "brand=EVROTRO")));
        // Only the first board received lanid and brand writes.
        assertFalse(second.commands.stream().anyMatch(c -> c.startsWith("lanid") || c.startsWith("brand")));
        // Each connection sends exactly one report. The second report holds the second board's
        // name, firmware and hardware, with brand empty and lanid and battery at 0; nothing from
        // the first board carries over.
        assertEquals(Arrays.asList(
                "user=ip=EVROTRO8C41D2,firmware=1.17,hardware=1.1.0,brand=HX,lanid=2,battery=42,AppVer=0.0,App=com.koofy.evrotro",
                "user=ip=HX5E0917,firmware=2.31,hardware=3.1.2,brand=,lanid=0,battery=0,AppVer=0.0,App=com.koofy.evrotro"),
                FirmwareServer.alive());
    }

    @Test
    public void secondBackWithinTheHintClosesHome() {
        Board board = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        Activity home = connect();
        home.onBackPressed();
        // The first back press only shows the hint and keeps home open.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        AndroidHost.run(1000);
        home.onBackPressed();
        // A second press 1000 ms later still falls inside the hint window and finishes home.
        assertTrue(home.isFinishing());
        AndroidHost.run(300);
        // Closing home also disconnects the board.
        assertFalse(board.connected);
    }
}
