/*
 * Tests FirmwareDownloader in three areas: the MD5 check of the cached package file, downloading
 * through loadDfuCache from a local FirmwareServer, and block reads answered to the device. setUp
 * writes a known 6144-byte package at the AppPaths location, so the cache tests find it and block
 * reads return known bytes. Download tests delete it first. Each block read reaches the listener
 * as a byte array collected in reads.
 */
package com.evrotro.app.rules;

import android.os.Looper;

import com.evrotro.app.modules.firmware.net.DownloadListener;
import com.evrotro.app.modules.firmware.update.FirmwareDownloader;
import com.evrotro.app.storage.AppPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.server.FirmwareServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The DFU package: cache check, download check, blocks read for the device. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloaderRulesTest {
    /**
     * Tests that expect a download to complete pass this digest.
     */
    private static final String SERVED_MD5 = "abbb505428587bb7e9e31854bec9cfe9";
    private final File pkg = new File(AppPaths.internalSwrfPkg);
    private final byte[] content = new byte[6144];
    /**
     * It is wrapped in a synchronized list, so callback adds and the polling isEmpty() check share
     * one lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> reads = new ArrayList<>();
    private final FirmwareDownloader dfu = new FirmwareDownloader();

    private final DownloadListener listener = new DownloadListener() {
        public void onError(int errCode) { events.add("error " + errCode); }
        public void onLength(long length) { }
        public void onProgress(long length, long count) { }
        public void onComplete(File file) { events.add("complete"); }
    };

    @Before
    public void setUp() throws Exception {
        // Byte i is i*7 truncated to a byte, so each block's values show whether it came from the
        // right offset.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        pkg.getParentFile().mkdirs();
        Files.write(pkg.toPath(), content);
        dfu.setListener(reads::add);
    }

    /**
     * Returns the MD5 digest as lower-case hex, two digits per byte.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * Starts the local server and removes the cached file so a download is needed. It then selects
     * the package for the model through onDfuStart and polls up to 10 s for the first event. The
     * extra 200 ms lets a second, late event reach the asserts.
     */
    private void downloadPackage(int model, String md5) throws InterruptedException {
        FirmwareServer.start();
        pkg.delete();
        dfu.onDfuStart(model, 1, 0);
        FirmwareDownloader.loadDfuCache(md5, listener);
        for (int i = 0; i < 1000 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cachedPackageWithMatchingMd5IsKept() throws Exception {
        // The digest is passed in upper case, so the check has to accept that case; on a match the
        // file is kept.
        assertTrue(FirmwareDownloader.checkDfuMd5(md5(content).toUpperCase()));
        assertTrue(pkg.exists());
    }

    @Test
    public void cachedPackageWithOtherMd5IsDeleted() {
        // A digest other than the file's makes the check delete the file.
        assertFalse(FirmwareDownloader.checkDfuMd5("00000000000000000000000000000000"));
        assertFalse(pkg.exists());
    }

    @Test
    public void presentPackageIsReusedWithoutDownload() {
        // With the setUp file present, loadDfuCache reports complete before any server start or
        // looper run.
        FirmwareDownloader.loadDfuCache(SERVED_MD5, listener);
        assertEquals(List.of("complete"), events);
    }

    /** A mismatch deletes the package and gives error -2. Fault: the listener hears "complete" first. */
    @Test
    public void downloadedPackageWithWrongMd5GivesOnlyErrorMinus2() throws Exception {
        downloadPackage(8, "00000000000000000000000000000000");
        assertFalse(pkg.exists());
        assertEquals(List.of("error -2"), events);
    }

    /** Fault: the listener hears "complete" twice, so Settings refreshes the connection twice. */
    @Test
    public void downloadedPackageWithRightMd5CompletesOnce() throws Exception {
        downloadPackage(8, SERVED_MD5);
        assertTrue(pkg.exists());
        assertEquals(List.of("complete"), events);
    }

    /** A package the server lacks gives an error, not a completion with no file. */
    @Test
    public void packageTheServerLacksGivesAnError() throws Exception {
        downloadPackage(9, SERVED_MD5);
        // Model 9 selects a package the server does not have, and the only event must be error -1.
        assertEquals(List.of("error -1"), events);
    }

    @Test
    public void blockRequestSendsBytesFromTheAbsoluteOffset() {
        dfu.onDfuOpened(8, 1, 0);
        // Length 100 from offset 32 returns 100*100/6144, which integer division makes 1. The
        // block handed over is bytes 32 to 131.
        assertEquals(100 * 100 / 6144, dfu.onDfuBlockRequest(8, 1, 100, 32));
        assertArrayEquals(Arrays.copyOfRange(content, 32, 132), reads.get(0));
    }

    @Test
    public void progressIsZeroOnceEverythingIsRead() {
        dfu.onDfuOpened(8, 1, 0);
        // Reading all 6144 bytes still sends one block, but the return is 0.
        assertEquals(0, dfu.onDfuBlockRequest(8, 1, 6144, 0));
        assertEquals(1, reads.size());
    }

    @Test
    public void requestLargerThanThePackageIsNotRead() {
        dfu.onDfuOpened(8, 1, 0);
        // 7000 bytes is more than the 6144-byte package, so nothing is read.
        dfu.onDfuBlockRequest(8, 1, 7000, 0);
        assertTrue(reads.isEmpty());
    }

    @Test
    public void nothingIsReadAfterTheDeviceClosed() {
        dfu.onDfuOpened(8, 1, 0);
        // After onDfuFinished, further requests read nothing and return 0.
        dfu.onDfuFinished();
        assertEquals(0, dfu.onDfuBlockRequest(8, 1, 100, 32));
        assertTrue(reads.isEmpty());
    }

    /** The words after a packet's 12-byte header are little-endian and unsigned. */
    @Test
    public void packetWordsAreLittleEndianAndUnsigned() {
        FirmwareDownloader.packetData = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x34, 0x12, (byte) 0xCD, (byte) 0xAB};
        // Word 0 is bytes 12 and 13: 0x34 then 0x12 gives 0x1234. Word 1 is 0xCD then 0xAB, giving
        // 0xABCD, which must stay positive (43981) rather than sign-extend.
        assertEquals(0x1234, FirmwareDownloader.readWord(0));
        assertEquals(0xABCD, FirmwareDownloader.readWordRange(1, 2));
    }
}
