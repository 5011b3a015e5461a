/*
 * Checks how HomeActivity saves and loads settings.txt in the app's files directory. Values saved
 * by one activity come back in a new one, and a missing or unparseable file resets speedUnitIndex
 * to 0. Saving overwrites a broken file and keeps JSON keys it does not write. setUp deletes the
 * file and resets the static pid2 and noLogs, because those statics outlive each activity instance
 * and would leak between tests.
 */
package com.evrotro.app.ui.main.activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** files/settings.txt: JSON speedUnit, noLogs, pid2. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsRulesTest {
    private HomeActivity home;
    private File file;

    @Before
    public void setUp() {
        home = Robolectric.buildActivity(HomeActivity.class).get();
        file = new File(home.getFilesDir(), "settings.txt");
        file.delete();
        HomeActivity.pid2 = "";
        HomeActivity.noLogs = 1;
    }

    private void write(String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void savedSettingsAreLoadedBack() throws Exception {
        home.speedUnitIndex = 1;
        HomeActivity.pid2 = "3.0,7.5,0.25";
        HomeActivity.settingsChanged = true;
        home.saveSettings();
        // Saving clears the static settingsChanged flag.
        assertFalse(HomeActivity.settingsChanged);
        assertEquals(1, saved().getInt("speedUnit"));

        HomeActivity.pid2 = "";
        // Both statics are cleared so that only the file can restore them: noLogs was saved as 1
        // and must come back as 1, not stay 0.
        HomeActivity.noLogs = 0;
        HomeActivity other = Robolectric.buildActivity(HomeActivity.class).get();
        other.loadSettings();
        assertEquals(1, other.speedUnitIndex);
        assertEquals("3.0,7.5,0.25", HomeActivity.pid2);
        assertEquals(1, HomeActivity.noLogs);
    }

    @Test
    public void missingFileGivesKilometres() {
        home.speedUnitIndex = 1;
        home.loadSettings();
        // Loading sets 0 rather than leaving the earlier 1 in place.
        assertEquals(0, home.speedUnitIndex);
    }

    @Test
    public void brokenFileGivesKilometres() throws Exception {
        // Truncated JSON that cannot be parsed.
        write("{\"speedUnit\":");
        home.speedUnitIndex = 1;
        home.loadSettings();
        assertEquals(0, home.speedUnitIndex);
    }

    @Test
    public void saveReplacesABrokenFile() throws Exception {
        write("not json");
        home.saveSettings();
        // The saved values are a fresh activity's speedUnitIndex 0 and setUp's noLogs 1.
        assertEquals(0, saved().getInt("speedUnit"));
        assertEquals(1, saved().getInt("noLogs"));
    }

    @Test
    public void saveKeepsKeysItDoesNotOwn() throws Exception {
        write("{\"other\":5,\"speedUnit\":1}");
        home.saveSettings();
        assertEquals(5, saved().getInt("other"));
        // "other" survives, while speedUnit is overwritten with this activity's 0.
        assertEquals(0, saved().getInt("speedUnit"));
    }
}
