/*
 * Covers the app from launch to the first link: splash timing, the intro pages and how many
 * launches show them, the scan list row and its Connect button, the scan screen after a pause with
 * Bluetooth off, asking for location once Bluetooth is on, and pairing with the board. Tests that
 * need a board call Board.reset first; the others start the intro or splash directly.
 * AndroidHost.run returns the activity on top after letting the app run, which the assertions use
 * to see where a tap led.
 */
package com.evrotro.app.jobs;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.belritor.android.introslider.Splash_screen;
import com.belritor.android.introslider.StartScreen;
import com.evrotro.app.ui.main.activity.BLEScanActivity;
import com.evrotro.app.ui.main.activity.HomeActivity;
import com.koofy.evrotro.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadow.api.Shadow;

import standin.AndroidHost;
import standin.board.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, intro, scan list, silent pairing with the board. */
public class StartJobsTest extends JobBase {
    @Test
    public void splashShowsForAboutASecondThenTheStartScreen() {
        // Wall-clock start: the StartScreen must appear within 3 s of polling, yet no sooner than
        // 1200 ms after launch.
        long start = System.currentTimeMillis();
        Activity splash = AndroidHost.launch();
        assertTrue(splash instanceof Splash_screen);
        assertTrue(until(() -> AndroidHost.current instanceof StartScreen, 3000));
        assertTrue(System.currentTimeMillis() - start >= 1200);
        // The splash finishes itself rather than staying under the start screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void introShowsThreeTrainingPagesOnTheFirstThreeLaunchesThenTheScanList() {
        // Launches one to three each show the intro in full; the fourth start finishes at once and
        // goes straight to the scan list.
        for (int launch = 1; launch <= 3; launch++) {
            Activity intro = AndroidHost.start(new Intent(app, StartScreen.class));
            assertFalse(intro.isFinishing());
            WebView page = intro.findViewById(R.id.wvIntroWebView1);
            // The first page begins loading as soon as the intro starts.
            assertEquals("https://firmware.boardco.example/app/intro/training/step1.html", shadowOf(page).getLastLoadedUrl());
            Button next = intro.findViewById(R.id.next);
            // Two taps reach the third page, where next reads start and skip is hidden; a third
            // tap leaves for the scan screen.
            next.performClick();
            next.performClick();
            assertEquals("start", next.getText().toString());
            assertEquals(View.GONE, intro.findViewById(R.id.skip).getVisibility());
            next.performClick();
            assertTrue(AndroidHost.run(50) instanceof BLEScanActivity);
        }
        Activity fourth = AndroidHost.start(new Intent(app, StartScreen.class));
        assertTrue(fourth.isFinishing());
        assertTrue(AndroidHost.run(50) instanceof BLEScanActivity);
    }

    @Test
    public void aPageTheUserSwipedPastFinishesLoadingAfterThePagerDroppedIt() {
        Activity intro = AndroidHost.start(new Intent(app, StartScreen.class));
        // Kept before the swipes, since the pager later drops it from the screen.
        WebView page = intro.findViewById(R.id.wvIntroWebView1);
        intro.findViewById(R.id.next).performClick();
        intro.findViewById(R.id.next).performClick();
        // After two pages the pager has removed the first page's view, so the activity no longer
        // finds it.
        AndroidHost.run(50);
        assertEquals(null, intro.findViewById(R.id.wvIntroWebView1));
        // Finishing the load of the detached page must still hide its progress bar, which is
        // looked up through the page's own root view.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, page.getRootView().findViewById(R.id.pbIntroBar1).getVisibility());
    }

    @Test
    public void scanListsTheBoardWithItsSignalAndConnectOpensHome() {
        Board board = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        // The row text lists the set name, the address, the signal in dBm and the Connect label,
        // in that order.
        board.name = "HX123456";
        RecyclerView list = scanList();
        assertEquals(1, list.getChildCount());
        assertEquals("HX123456\nC8:FD:19:12:34:56\nRSSI: -67 dBm\nConnect\n", AndroidHost.text(list.getChildAt(0)));
        list.getChildAt(0).findViewById(R.id.btnDeviceConnect).performClick();
        Activity home = AndroidHost.run(50);
        assertTrue(home instanceof HomeActivity);
        // Home receives the board's address in the EXTRA_DEVICE_ADDRESS extra.
        assertEquals(board.address, home.getIntent().getStringExtra("EXTRA_DEVICE_ADDRESS"));
    }

    @Test
    public void aResumedScanScreenShowsNoBoardItHasNotFoundAgain() {
        Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        RecyclerView list = scanList();
        Activity scan = AndroidHost.current;
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Pausing, turning the adapter off and resuming must clear the list within 500 ms,
        // although the board itself is still there.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(scan);
        shadowOf(adapter).setEnabled(false);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(scan);
        AndroidHost.run(500);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void bluetoothTurnedOnFromTheScanScreenAsksForLocationBeforeScanning() {
        Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        // Location is denied and Bluetooth is off, so no permission request may be made yet.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        BLEScanActivity scan = (BLEScanActivity) AndroidHost.start(new Intent(app, BLEScanActivity.class));
        assertEquals(null, shadowOf(scan).getLastRequestedPermission());
        shadowOf(adapter).setEnabled(true);
        // Reports request code 1 as RESULT_OK after the adapter is on; only then does the screen
        // ask for coarse location.
        scan.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pairingRequestIsAcceptedSilently() {
        Board board = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        scanList();
        // The board asks to pair with passkey 123456; the app must set it as the PIN and confirm
        // without a prompt.
        board.requestPairing(123456);
        AndroidHost.run(100);
        ShadowBluetoothDevice device = Shadow.extract(board.device());
        assertEquals("123456", new String(device.getPin()));
        assertTrue(device.getPairingConfirmation());
        // A pairing request from another device, not the board, must be left alone: no PIN set and
        // no confirmation given.
        BluetoothDevice headset = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset).putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 654321));
        AndroidHost.run(100);
        assertEquals(null, shadowOf(headset).getPin());
        assertEquals(null, shadowOf(headset).getPairingConfirmation());
    }
}
