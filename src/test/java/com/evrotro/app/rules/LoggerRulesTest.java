/*
 * Tests the log rotation that Logger.openSession performs in the AppPaths terminal folder. Logger
 * holds a static open stream, so each test clears it by reflection before and after running, and
 * setUp also empties the folder. Each test seeds files whose names sort by day, opens a session,
 * which adds one new file, and checks which old file was deleted.
 */
package com.evrotro.app.rules;

import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Log file rotation in the Terminal folder: more than five files, the oldest by name goes. */
@RunWith(RobolectricTestRunner.class)
public class LoggerRulesTest {
    private final File dir = new File(AppPaths.evrotroTerminal);

    /** Logger keeps its file open for the process; each test starts without one. */
    private static void dropStream() throws Exception {
        // The field is private, so it is reached by reflection. Closing the stream before nulling
        // it releases the file, and enabled is reset so openSession has to turn it back on.
        Field f = Logger.class.getDeclaredField("stream");
        f.setAccessible(true);
        PrintStream s = (PrintStream) f.get(null);
        if (s != null) s.close();
        f.set(null, null);
        Logger.enabled = false;
    }

    @Before
    public void setUp() throws Exception {
        dropStream();
        dir.mkdirs();
        // Files left by earlier tests would otherwise change the counts.
        for (File f : dir.listFiles()) f.delete();
    }

    @After
    public void tearDown() throws Exception {
        dropStream();
    }

    private void files(String... names) throws IOException {
        // Asserting the creation ensures no file of that name was already there.
        for (String n : names) assertTrue(new File(dir, n).createNewFile());
    }

    private static String day(int d) {
        // Only single-digit days are used. Names differ only in that digit, so plain name order is
        // day order.
        return "2020-01-0" + d + " 10_00_00.txt";
    }

    @Test
    public void sixFilesLoseTheOldest() throws IOException {
        // The files are created out of order, so the result depends on names and not on creation
        // order. Six old files plus the new one make seven; the first by name goes, leaving six.
        files(day(3), day(1), day(6), day(2), day(5), day(4));
        Logger.openSession();
        assertTrue(Logger.enabled);
        assertFalse(new File(dir, day(1)).exists());
        assertTrue(new File(dir, day(2)).exists());
        assertEquals(6, dir.listFiles().length);
    }

    @Test
    public void fiveFilesAreKept() throws IOException {
        // Five old files plus the new one make six, and nothing is removed.
        files(day(1), day(2), day(3), day(4), day(5));
        Logger.openSession();
        assertTrue(new File(dir, day(1)).exists());
        assertEquals(6, dir.listFiles().length);
    }

    @Test
    public void aFileWithoutADateInItsNameCountsAsNew() throws IOException {
        // With notes.txt among the six, day(2) is the oldest dated name, and it is the one
        // removed.
        files("notes.txt", day(2), day(3), day(4), day(5), day(6));
        Logger.openSession();
        assertTrue(new File(dir, "notes.txt").exists());
        assertFalse(new File(dir, day(2)).exists());
    }
}
