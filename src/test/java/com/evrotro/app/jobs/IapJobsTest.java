/*
 * Runs a full IAP firmware upgrade against the board. A 2500-byte image written to the app's
 * update path is sent block by block after connecting from the scan list. The test then checks the
 * end message on screen, the bytes the board received, and that resetting the controller closes
 * the image stream. A Robolectric shadow makes AppMode report build type 4 so that the upgrade
 * path runs.
 */
package com.evrotro.app.jobs;

import com.evrotro.app.UpgradeController;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.util.UpgradeFile;
import com.koofy.evrotro.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import standin.AndroidHost;
import standin.board.Board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The IAP upgrade runs only in the upgrade build: here AppMode answers build type 4 as that build's package name would. */
@Config(shadows = IapJobsTest.UpgradeBuild.class, instrumentedPackages = "com.evrotro.app.modules.firmware.update")
public class IapJobsTest extends JobBase {
    @Implements(AppMode.class)
    public static class UpgradeBuild {
        /**
         * Robolectric calls this in place of AppMode.getBuildType because the Config above
         * instruments that package.
         */
        @Implementation
        protected static int getBuildType() {
            return 4;
        }
    }

    @Test
    public void iapUpgradeThroughTheSerialModule() throws Exception {
        Board b = Board.reset(1, 1, 0, "BLE KOOFY 1.2");
        b.name = "BT04-A";
        byte[] image = new byte[2500];
        // A fixed seed gives the same image on every run.
        new Random(7).nextBytes(image);
        File file = new File(AppPaths.evrotroUpdateFile);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), image);
        scanList().getChildAt(0).findViewById(R.id.btnDeviceConnect).performClick();
        until(() -> UpgradeFile.firmwareStream != null, 20000);
        // The stream is captured while the upgrade still holds it, before the upgrade finishes.
        FileInputStream used = UpgradeFile.firmwareStream;
        until(() -> b.iapDone, 20000);
        String shown = AndroidHost.text(AndroidHost.run(300).getWindow().getDecorView());
        assertTrue(shown.contains("state: 3, msg: iap end reply: state code: 0xBE\n"));
        // 2500 bytes need three 1024-byte blocks, and the board keeps the padded blocks whole:
        // 3072 bytes.
        assertEquals(3 * 1024, b.iap.size());
        // Only the first 2500 received bytes must equal the image; the rest is padding.
        assertArrayEquals(image, Arrays.copyOf(b.iap.toByteArray(), image.length));
        // The reset that Terminal does at each connection releases the file the upgrade read.
        UpgradeController.reset();
        assertThrows(IOException.class, used::read);
    }
}
