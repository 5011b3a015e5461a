/*
 * Runs firmware upgrades end to end: an XMODEM image after the user confirms, a package upgrade
 * for a board reset with 1, 8, 0, and the recovery of a board found in its bootloader at connect.
 * Each test waits through untilScanScreen for the app to ask for the scan screen, which ends the
 * upgrade, then checks the completion toast and starts that screen with scanListsBoardAfter. Last,
 * it compares what the board received byte for byte with the file the server hands out, read
 * through served.
 */
package com.evrotro.app.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evrotro.app.core.ExecutorHolder;
import com.evrotro.app.ui.base.BaseActivity;
import com.evrotro.app.ui.main.activity.BLEScanActivity;
import com.evrotro.app.ui.settings.activity.UpgradeFirmwareActivity;
import com.evrotro.app.widgets.dialog.LoadingDialogFragment;
import com.koofy.evrotro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import standin.AndroidHost;
import standin.board.Board;
import standin.server.FirmwareServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class UpgradeJobsTest extends JobBase {
    /** Runs the app as AndroidHost.run does until it asks for the scan screen, and returns that request, unstarted. */
    private Intent untilScanScreen() {
        // Callers assert the result is not null, so a run that never asks for the scan screen
        // fails there.
        return AndroidHost.runUntil(60000, BLEScanActivity.class);
    }

    /**
     * Waits for the board's last message (the app writes it from its executor after the result), starts
     * the scan screen asked for, as the host would, and runs until it lists the rebooted board.
     */
    private static boolean scanListsBoardAfter(Intent scanScreen, BooleanSupplier lastMessage) {
        assertTrue(until(lastMessage, 2000));
        AndroidHost.start(scanScreen);
        return until(() -> AndroidHost.current instanceof BLEScanActivity
                && ((RecyclerView) AndroidHost.current.findViewById(R.id.rvBLEDeviceList)).getChildCount() > 0, 10000);
    }

    private static byte[] served(String name) throws Exception {
        // The path is relative to the test's working directory.
        return Files.readAllBytes(Paths.get("stubs/data/board/firmware", name));
    }

    @Test
    public void xmodemUpgradeAfterConfirm() throws Exception {
        Board b = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        Activity settings = tapUpgrade();
        until(() -> inDialog(settings, R.id.btnConfirm) != null, 10000);
        inDialog(settings, R.id.btnConfirm).performClick();
        Intent scanScreen = untilScanScreen();
        assertNotNull(scanScreen);
        assertTrue(AndroidHost.current instanceof UpgradeFirmwareActivity);
        assertEquals("Firmware upgrade completed", ShadowToast.getTextOfLatestToast());
        assertTrue(scanListsBoardAfter(scanScreen, () -> b.imageDone));
        // The last two commands must be factory and then upgrade.
        assertEquals(Arrays.asList("factory", "upgrade"), b.commands.subList(b.commands.size() - 2, b.commands.size()));
        assertFalse(b.bootloader);
        // The received image must equal the served file for 1, 1, 0.
        assertArrayEquals(served("swr1_1_0.dfu"), b.image.toByteArray());
    }

    @Test
    public void dfuPackageUpgradeOnTypeOneHardwareEight() throws Exception {
        Board b = Board.reset(1, 8, 0, "BT 1.4.7");
        Activity settings = tapUpgrade();
        // A slow network: the package download waits until the user has confirmed.
        for (int i = 0; i < 500 && FirmwareServer.requests().stream().noneMatch(r -> r.endsWith("swr1_8_0.txt")); i++)
            AndroidHost.run(10);
        // Holds the app's executor with a task that waits on this latch, released only after the
        // confirm tap and 100 ms of running.
        CountDownLatch network = new CountDownLatch(1);
        ExecutorHolder.getInstance().getExecutor().execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
            }
        });
        until(() -> inDialog(settings, R.id.btnConfirm) != null, 10000);
        inDialog(settings, R.id.btnConfirm).performClick();
        AndroidHost.run(100);
        // Taken while the download dialog is shown; after the upgrade it must read 100%.
        TextView downloading = (TextView) inDialog(settings, R.id.tvShowContent);
        network.countDown();
        Intent scanScreen = untilScanScreen();
        assertNotNull(scanScreen);
        assertEquals("Downloading firmware… 100%", downloading.getText().toString());
        // No loading dialog may remain on Settings, and the upgrade screen must not be in its
        // loading state.
        for (Fragment f : ((AppCompatActivity) settings).getSupportFragmentManager().getFragments())
            assertFalse(f instanceof LoadingDialogFragment);
        assertTrue(AndroidHost.current instanceof UpgradeFirmwareActivity);
        assertFalse(((BaseActivity) AndroidHost.current).isLoading());
        assertEquals("Firmware upgrade completed", ShadowToast.getTextOfLatestToast());
        assertTrue(scanListsBoardAfter(scanScreen, () -> b.pkgDone));
        // The package upgrade ends with the command at+upgrade 2576.
        assertEquals("at+upgrade 2576", b.commands.get(b.commands.size() - 1));
        assertArrayEquals(served("swr1_8_0.pkg"), b.pkg);
    }

    @Test
    public void bootloaderRecoveryAtConnect() throws Exception {
        // A board in its bootloader gets the firmware at connect alone, without Settings; the
        // image is the one served for 3, 1, 2.
        Board b = Board.reset(3, 1, 2, "BLE KOOFY 1.2");
        b.bootloader = true;
        scanList().getChildAt(0).findViewById(R.id.btnDeviceConnect).performClick();
        Intent scanScreen = untilScanScreen();
        assertNotNull(scanScreen);
        assertTrue(AndroidHost.current instanceof UpgradeFirmwareActivity);
        assertEquals("Firmware upgrade completed", ShadowToast.getTextOfLatestToast());
        assertTrue(scanListsBoardAfter(scanScreen, () -> b.imageDone));
        assertFalse(b.bootloader);
        assertArrayEquals(served("swr3_1_2.dfu"), b.image.toByteArray());
    }
}
