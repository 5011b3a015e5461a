package com.evrotro.app.jobs;

import android.app.Activity;
import android.widget.TextView;

import com.koofy.evrotro.R;

import org.junit.Test;

import standin.AndroidHost;
import standin.board.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The XMODEM upgrade's timeout, in a class of its own: the upgrade watchdog re-posts itself on the
 * main looper, which Robolectric empties after each test, so it ticks only in the first test of a JVM.
 */
public class UpgradeTimeoutJobsTest extends JobBase {
    @Test
    public void aBoardThatFallsSilentMidImageShowsTheFailureUntilTheUserClosesIt() {
        Board b = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        Activity settings = tapUpgrade();
        until(() -> inDialog(settings, R.id.btnConfirm) != null, 10000);
        inDialog(settings, R.id.btnConfirm).performClick();
        assertTrue(until(() -> b.image.size() > 0, 20000));
        b.cccd.clear();
        Activity upgrade = AndroidHost.current;
        assertTrue(until(() -> inDialog(upgrade, R.id.btnConfirm) != null, 25000));
        assertEquals(app.getString(R.string.upgrade_firmware_failed_content), ((TextView) inDialog(upgrade, R.id.tvDialogContent)).getText().toString());
        assertFalse(upgrade.isFinishing());
        inDialog(upgrade, R.id.btnConfirm).performClick();
        assertTrue(upgrade.isFinishing());
    }
}
