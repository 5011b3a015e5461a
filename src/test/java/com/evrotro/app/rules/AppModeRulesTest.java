/*
 * Fetches the version file for a board's three numbers through AppMode.fetchVersionInfo and checks
 * how its three lines become the callback's version, notes and checksum. fetch stores the
 * callback's four values in result, polling up to 1000 times 10 ms while idling the main looper,
 * and fails if nothing came. The requests the server logs show the file name built from the
 * numbers, swr1_1_0.txt for 1, 1, 0. The last test covers the query string HttpClient builds.
 */
package com.evrotro.app.rules;

import android.os.Looper;

import com.evrotro.app.modules.firmware.net.HttpClient;
import com.evrotro.app.modules.firmware.net.RequestParam;
import com.evrotro.app.modules.firmware.update.AppMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.server.FirmwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three-line version file, fetched from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppModeRulesTest {
    private Object[] result;

    @Before
    public void setUp() {
        FirmwareServer.start();
        // Cleared per test so index 0 is this test's own request.
        FirmwareServer.requests().clear();
    }

    private void fetch(int type, int hw, int sub) throws InterruptedException {
        // Reset first so the poll below waits for this call's callback, not a previous one.
        result = null;
        AppMode.fetchVersionInfo(type, hw, sub, (ok, version, notes, md5) -> result = new Object[]{ok, version, notes, md5});
        for (int i = 0; i < 1000 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result);
    }

    @Test
    public void threeLinesAreVersionNotesAndChecksum() throws Exception {
        fetch(1, 1, 0);
        assertEquals(true, result[0]);
        assertEquals("1.20", result[1]);
        // The notes keep a literal backslash-n; the line is not split into real newlines.
        assertEquals("Faster start-up.\\nSmoother speed readout.", result[2]);
        assertEquals("none", result[3]);
        assertEquals("POST firmware.example/board/firmware/swr1_1_0.txt", FirmwareServer.requests().get(0));
    }

    @Test
    public void failedDownloadFails() throws Exception {
        // The server has no file for these numbers, so the callback reports failure.
        fetch(97, 9, 7);
        assertEquals(false, result[0]);
    }

    @Test
    public void fileWithAMissingLineFails() throws Exception {
        // Named with the process id so concurrent runs do not share the file; it holds only two
        // lines, no checksum.
        File twoLines = new File("stubs/data/board/firmware/swr96_" + ProcessHandle.current().pid() + "_0.txt");
        Files.write(twoLines.toPath(), "1.20\nnotes\n".getBytes());
        try {
            fetch(96, (int) ProcessHandle.current().pid(), 0);
        } finally {
            // Deleted in finally so a failed fetch does not leave the file behind.
            assertTrue(twoLines.delete());
        }
        assertFalse((Boolean) result[0]);
    }

    /** The alive report's client: fetchString joins its request parameters with '&'. */
    @Test
    public void fetchedParametersAreSeparated() {
        assertEquals("ok", HttpClient.getInstance().fetchString("https://firmware.example/upgrade/alive", new RequestParam(), new RequestParam()));
        // Two empty parameters come out as null=null twice, joined by &.
        assertEquals("GET firmware.example/upgrade/alive?null=null&null=null", FirmwareServer.requests().get(0));
    }
}
