/*
 * Reaches the factory screen through settings and a long press on the device name. It then checks
 * that the screen queries the board, shows its power readings, drives the level needle from the
 * board's pitch, and sends lock, level, calibration and configuration commands. The needle is
 * drawn into an offscreen bitmap so that its animation advances without a window.
 */
package com.evrotro.app.jobs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evrotro.app.ui.main.widgets.NeedleView;
import com.koofy.evrotro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.AndroidHost;
import standin.board.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FactoryJobsTest extends JobBase {
    @Test
    public void factoryScreen() {
        Board b = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        connect().findViewById(R.id.btnNavSettings).performClick();
        AndroidHost.run(300).findViewById(R.id.vgInfoLayer).performClick();
        AndroidHost.run(300).findViewById(R.id.tvDeviceName).performLongClick();
        Activity f = AndroidHost.run(1500);
        // By the time 1500 ms have passed, the factory and sensors queries have each been sent
        // twice, alternating.
        assertEquals(Arrays.asList("factory", "sensors", "factory", "sensors"), b.commands.subList(b.commands.size() - 4, b.commands.size()));
        assertTrue(AndroidHost.text(f.getWindow().getDecorView()).contains("50.4V\nPower\n60W   1.2A\nBLE\nV1.2\n"));
        NeedleView needle = f.findViewById(R.id.mNeedleView);
        Canvas screen = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 400; frame++) needle.draw(screen); // the display's frames: five swings
        b.pitch = 25;
        AndroidHost.run(1500);
        // After the pitch changes to 25, the needle's private rotation field reads exactly 20.
        assertEquals(20f, (float) ReflectionHelpers.getField(needle, "needleRotation"), 0f);
        f.findViewById(R.id.suvFactoryLock).performClick();
        // The lock switch opens a dialog, which is confirmed here.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnConfirm).performClick();
        f.findViewById(R.id.btnFactoryLevel).performClick();
        f.findViewById(R.id.btnFactoryCalibration).performClick();
        ((ViewPager) f.findViewById(R.id.vpEvroTroConfig)).setCurrentItem(2);
        AndroidHost.run(500);
        assertEquals(View.VISIBLE, f.findViewById(R.id.loFactoryConfig).getVisibility());
        assertEquals(View.GONE, f.findViewById(R.id.loFactorySpeed).getVisibility());
        assertEquals("Wait 10 seconds and power cycle device!", ShadowToast.getTextOfLatestToast());
        // Config page 2 is sent as config=3, one more than the page index.
        assertEquals(Arrays.asList("factory", "sensors", "level", "calibration", "config=3"), b.commands.subList(b.commands.size() - 5, b.commands.size()));
    }
}
