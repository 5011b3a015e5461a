/*
 * Fetches firmware images from the update server and serves a downloaded package to a Bluetooth
 * DFU transfer in blocks. The static download helpers run on the shared executor, verify the
 * package MD5 when one is given, and report through a DownloadListener; the package is cached at
 * AppPaths.internalSwrfPkg. As a DfuListener, the instance is driven by the connection. onDfuStart
 * records the model numbers in static fields that loadDfuCache uses, onDfuOpened opens the cached
 * package, onDfuBlockRequest reads the requested ranges for a ReadListener, and onDfuFinished
 * closes the file.
 */
package com.evrotro.app.modules.firmware.update;

import android.os.AsyncTask;

import com.evrotro.app.core.ExecutorHolder;
import com.evrotro.app.modules.bluetooth.BluetoothConnection;
import com.evrotro.app.modules.bluetooth.XmodemTransfer;
import com.evrotro.app.modules.firmware.net.DownloadListener;
import com.evrotro.app.modules.firmware.net.HttpClient;
import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.util.Md5Checker;
import com.evrotro.app.util.Logger;
import com.evrotro.app.util.UpgradeFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FirmwareDownloader implements BluetoothConnection.DfuListener {
    protected static final String TAG = "SW->" + FirmwareDownloader.class.getSimpleName();

    /**
     * The raw buffer that readWord and readWordRange index; word 0 starts at byte 12.
     */
    public static byte[] packetData;
    public static boolean dfuCacheValid = false;
    public static boolean pkgReady = false;
    public static boolean dfuReady = false;

    /**
     * These are static and written by onDfuStart, then read by loadDfuCache, so onDfuStart must
     * run first or the download URL uses zeros.
     */
    private static int model;
    private static int submodel;
    private static int config;

    public interface ReadListener {
        void onRead(byte[] data);
    }

    private ReadListener listener;
    /**
     * totalLength and bytesRead track the open package for the progress percentage; openPkgFile
     * resets both.
     */
    private long totalLength;
    private long bytesRead;
    private RandomAccessFile pkgFile = null;

    /**
     * Reads a little-endian 16-bit word counting from byte 12. For example, pos 0 reads bytes 12
     * and 13, so 0x34 followed by 0x12 gives 0x1234; packetData must be set and long enough.
     */
    public static final int readWord(int pos) {
        return (((packetData[pos * 2 + 12] & 0xFF) + ((packetData[pos * 2 + 13] & 0xFF) << 8)));
    }

    /**
     * end is exclusive. A one-word range returns the word itself, and a longer range returns the
     * CRC-16 of its bytes; for example, start 2 and end 5 cover 6 bytes from byte 16.
     */
    public static final int readWordRange(int start, int end) {
        if ((end - start) == 1) {
            return (readWord(start));
        } else {
            return XmodemTransfer.crc16(packetData, start * 2 + 12, (end - start) * 2);
        }
    }

    /**
     * 下载固件的方法
     */
    protected static File downloadFirmware(int model, int submodel, int config, String type, String saveFile, DownloadListener listener) {
        File file = null;
        String httpUrl;
        if (AppMode.isHxBuild() == 1) {
            httpUrl = "https://firmware.example/board/firmware/" + "hx";
        } else {
            httpUrl = "https://firmware.example/board/firmware/" + "sw";
        }
        int buildType = AppMode.getBuildType();
        if (buildType == 2) {
            httpUrl += "t";
        } else {
            httpUrl += "r";
        }
        // type is the file suffix with its dot, such as ".pkg" or ".dfu"; the rest of the URL is
        // built as in AppMode.downloadVersionFile.
        httpUrl += model + "_" + submodel + "_" + config + type;

        Logger.logError(TAG, "doDownloadFirmware:" + httpUrl);
        if (listener != null) {
            file = HttpClient.getInstance().downloadFile(httpUrl, saveFile, listener);
        } else {
            file = HttpClient.getInstance().downloadFile(httpUrl, saveFile);
        }
        return file;
    }

    /**
     * Always checks the file at internalSwrfPkg, whatever path was downloaded, and deletes it on a
     * mismatch so that the next loadDfuCache downloads it again.
     */
    public static Boolean checkDfuMd5(String md5) {
        Boolean ret = false;
        if (Md5Checker.verifyMd5(md5, AppPaths.internalSwrfPkg)) {
            Logger.logError(TAG, "dfu cache md5 match: file=" + AppPaths.internalSwrfPkg + ",md5=" + md5);
            ret = true;
        } else {
            Logger.logError(TAG, "dfu cache md5 not match: file=" + AppPaths.internalSwrfPkg + ",md5=" + md5);
            UpgradeFile.deleteFile(AppPaths.internalSwrfPkg);
        }
        return ret;
    }

    /**
     * Always returns true. An existing cache file is reported complete at once on the caller's
     * thread with no MD5 check, so listener must be non-null there. Otherwise the package is
     * downloaded asynchronously and then checked against md5.
     */
    public static Boolean loadDfuCache(String md5, DownloadListener listener) {
        Boolean ret = true;
        File file = new File(AppPaths.internalSwrfPkg);

        if (!file.exists()) {
            downloadAsync(model, submodel, config, AppPaths.internalSwrfPkg, md5, ".pkg", listener);
        } else {
            Logger.logError(TAG, "dfu cache available: file=" + AppPaths.internalSwrfPkg);
            listener.onComplete(file);
        }
        return ret;
    }

    /**
     * 异步下载dfu固件
     */
    public static void downloadDfu(int model, int submodel, int config, String saveFile, DownloadListener listener) {
        // With no md5, the downloaded file is reported complete without verification.
        downloadAsync(model, submodel, config, saveFile, null, ".dfu", listener);
    }

    public static void downloadAsync(final int model, final int submodel, final int config, final String saveFile, final String md5, final String type, final DownloadListener listener) {
        new AsyncTask<Void, Integer, File>() {
            @Override
            protected File doInBackground(Void... params) {
                return downloadFirmware(model, submodel, config, type, saveFile, listener);
            }

            @Override
            protected void onPostExecute(File file) {
                // 下载完成后校验md5，不匹配时删除文件并报错
                if (md5 != null && file != null && !checkDfuMd5(md5)) {
                    Logger.logError(TAG, "dfu downloaded md5 not match: file=" + file.getAbsolutePath() + ",md5=" + md5);
                    UpgradeFile.deleteFile(AppPaths.internalSwrfPkg);
                    if (listener != null) {
                        listener.onError(-2);
                    }
                } else if (file == null) {
                    if (listener != null) {
                        listener.onError(-1);
                    }
                } else {
                    if (listener != null) {
                        listener.onComplete(file);
                    }
                }
            }
        }.executeOnExecutor(ExecutorHolder.getInstance().getExecutor());
    }


    /**
     * Opens the package read-only, records its length and resets bytesRead for the progress count.
     */
    private void openPkgFile(String pkgFilePath) {
        try {
            pkgFile = new RandomAccessFile(pkgFilePath, "r");
            totalLength = pkgFile.length();
            Logger.logError(TAG, "pkg file:" + pkgFilePath + ",length=" + totalLength);
            bytesRead = 0;
            pkgFile.seek(0);
            byte[] bytes = new byte[32];
            pkgFile.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从固件包中读取数据块，返回读取进度百分比
     */
    @Override
    public int onDfuBlockRequest(int model, int submodel, int size, int offset) {
        if (pkgFile != null) {
            // Rejects a negative size or offset, or either one above the package length. offset
            // plus size may still pass the end, which the short-read handling below covers.
            if (size < 0 || offset < 0 || size > totalLength || offset > totalLength) {
                Logger.logError(TAG, "onDfuRead: invalid request size=" + size + ",offset=" + offset + ",length=" + totalLength);
                return totalLength > 0 && bytesRead < totalLength ? (int) (bytesRead * 100L / totalLength) : 0;
            }
            try {
                pkgFile.seek(offset);
                byte[] bytes = new byte[size];
                // A read near the end returns fewer bytes, or -1 at the end; the array is cut to
                // what was read, down to empty, so the listener gets only file data.
                int count = pkgFile.read(bytes) ;
                if (count < size) {
                    bytes = Arrays.copyOf(bytes, Math.max(count, 0));
                }
                if (listener != null) {
                    listener.onRead(bytes);
                }
                bytesRead += bytes.length;
                Logger.logError(TAG, "onDfuRead: count=" + bytesRead + ",length=" + totalLength);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The percentage of bytes delivered, for example 25 when 250 of 1000 have been read. It is
        // 0 when totalLength is 0, and 0 again once bytesRead reaches totalLength.
        return totalLength > 0 && bytesRead < totalLength ? (int) (bytesRead * 100L / totalLength) : 0;
    }

    @Override
    public void onDfuFinished() {
        if (pkgFile != null) {
            try {
                pkgFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clearing pkgFile makes later block requests skip reading and return only the percentage.
        pkgFile = null;
        Logger.logError(TAG, "onDfuClose:");
    }


    @Override
    public void onDfuStart(int model, int submodel, int config) {
        Logger.logError(TAG, "onDfuServiceDiscovered: model: " + model + ", submodel: " + submodel + ", config: " + config);
        // These writes go to static fields, so the values are shared by every instance.
        this.model = model;
        this.submodel = submodel;
        this.config = config;
    }

    public void setListener(ReadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDfuOpened(int model, int submodel, int config) {
        Logger.logError(TAG, "onDfuOpen: s=" + model + ",r=" + submodel + ",l=" + config);
        // The transfer reads the package from the cache path that loadDfuCache and checkDfuMd5
        // manage.
        openPkgFile(AppPaths.internalSwrfPkg);
    }
}
