package com.evrotro.app.jobs;

import android.app.Activity;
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

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadow.api.Shadow;

import standin.AndroidHost;
import standin.board.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 splash, J2 intro, J3 scan list, J4 silent pairing. */
public class StartJobsTest extends JobBase {
    @Test
    public void j1SplashShowsForAboutASecondThenTheStartScreen() {
        long start = System.currentTimeMillis();
        Activity splash = AndroidHost.launch();
        assertTrue(splash instanceof Splash_screen);
        assertTrue(until(() -> AndroidHost.current instanceof StartScreen, 3000));
        assertTrue(System.currentTimeMillis() - start >= 1200);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void j2IntroShowsThreeTrainingPagesOnTheFirstThreeLaunchesThenTheScanList() {
        for (int launch = 1; launch <= 3; launch++) {
            Activity intro = AndroidHost.start(new Intent(app, StartScreen.class));
            assertFalse(intro.isFinishing());
            WebView page = intro.findViewById(R.id.wvIntroWebView1);
            assertEquals("https://firmware.boardco.example/app/intro/training/step1.html", shadowOf(page).getLastLoadedUrl());
            Button next = intro.findViewById(R.id.next);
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
    public void j3ScanListsTheBoardWithItsSignalAndConnectOpensHome() {
        Board board = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        board.name = "HX123456";
        RecyclerView list = scanList();
        assertEquals(1, list.getChildCount());
        assertEquals("HX123456\nC8:FD:19:12:34:56\nRSSI: -67 dBm\nConnect\n", AndroidHost.text(list.getChildAt(0)));
        list.getChildAt(0).findViewById(R.id.btnDeviceConnect).performClick();
        Activity home = AndroidHost.run(50);
        assertTrue(home instanceof HomeActivity);
        assertEquals(board.address, home.getIntent().getStringExtra("EXTRA_DEVICE_ADDRESS"));
    }

    @Test
    public void j4PairingRequestIsAcceptedSilently() {
        Board board = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        scanList();
        board.requestPairing(123456);
        AndroidHost.run(100);
        ShadowBluetoothDevice device = Shadow.extract(board.device());
        assertEquals("123456", new String(device.getPin()));
        assertTrue(device.getPairingConfirmation());
    }
}
