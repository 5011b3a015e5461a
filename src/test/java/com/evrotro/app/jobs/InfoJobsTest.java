/*
 * Checks two settings screens. Device info lists the connected board's model, hardware and
 * firmware lines. The About page, opened from the scan screen, loads its web address; when loading
 * fails, it hides the WebView and shows the host as text.
 */
package com.evrotro.app.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.evrotro.app.ui.main.activity.BLEScanActivity;
import com.evrotro.app.ui.settings.activity.AboutActivity;
import com.evrotro.app.ui.settings.activity.DeviceInfoActivity;
import com.koofy.evrotro.R;

import org.junit.Test;

import standin.AndroidHost;
import standin.board.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoJobsTest extends JobBase {
    @Test
    public void deviceInfo() {
        // The hardware digits 3, 1, 2 and firmware 2.25 set what the info screen lists; the
        // firmware appears with a V prefix.
        Board.reset(3, 1, 2, "BLE KOOFY 1.2").software = "2.25";
        connect().findViewById(R.id.btnNavSettings).performClick();
        AndroidHost.run(300).findViewById(R.id.vgInfoLayer).performClick();
        Activity info = AndroidHost.run(300);
        assertTrue(info instanceof DeviceInfoActivity);
        assertEquals("Device info\nRideCo R1\nV1\n 2\nV2.25\n", AndroidHost.text(info.getWindow().getDecorView()));
    }

    @Test
    public void aboutFromScanScreen() {
        Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        // No connection is needed: About is reached straight from the scan screen.
        AndroidHost.start(new Intent(app, BLEScanActivity.class)).findViewById(R.id.btnNavAbout).performClick();
        Activity about = AndroidHost.run(300);
        assertTrue(about instanceof AboutActivity);
        WebView web = about.findViewById(R.id.wvAboutWebView);
        assertEquals("https://firmware.vendor.example/product/intro/training/", shadowOf(web).getLastLoadedUrl());
        assertEquals("About\nRideCo\n", AndroidHost.text(about.getWindow().getDecorView()));
        // The page cannot be loaded: the WebView reports the error to the app's client.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        // After the error, the WebView is GONE and the text gains a visit line naming the host.
        assertEquals("About\nRideCo\nVisit: \nfirmware.vendor.example\n", AndroidHost.text(about.getWindow().getDecorView()));
    }
}
