/*
 * With the preferences cleared, three new LaunchCounter objects each show the intro, a fourth does
 * not, and the stored count ends at 3.
 */
package com.evrotro.app.rules;

import android.content.Context;

import com.belritor.android.introslider.LaunchCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The intro is shown while the stored count is below 3; each showing counts. */
@RunWith(RobolectricTestRunner.class)
public class LaunchCounterRulesTest {
    @Test
    public void introIsShownOnTheFirstThreeLaunchesOnly() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the clear is on disk before the first counter reads
        // the count.
        app.getSharedPreferences("EvroTro", Context.MODE_PRIVATE).edit().clear().commit();
        for (int launch = 1; launch <= 3; launch++) assertTrue(new LaunchCounter(app).shouldShowIntro());
        assertFalse(new LaunchCounter(app).shouldShowIntro());
        // The fourth call declines and does not raise the count. The default of -1 would show up
        // if the key were missing.
        assertEquals(3, app.getSharedPreferences("EvroTro", Context.MODE_PRIVATE)
                .getInt("LaunchCount_com.koofy.evrotro_1.27", -1));
    }
}
