/*
 * Holds one firmware file open in static fields shared across the app and reads it sequentially:
 * openFirmware sets the file and stream and returns the length, skipFirmware and readFirmware
 * advance that same stream, and closeFirmware clears both fields. Skip and read return -1 or null
 * until a file has been opened, so openFirmware must come first. Only one firmware file can be
 * open at a time.
 */
package com.evrotro.app.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class UpgradeFile {
    protected static final String TAG = "SW->" + UpgradeFile.class.getSimpleName();

    public static File firmwareFile = null;
    public static FileInputStream firmwareStream = null;

    public static long skipFirmware(long count) {
        long skipLength = -1;

        // -1 means no open file or a non-positive count; it is also returned when count is not
        // below the file length, since then no skip is attempted.
        if ((firmwareFile == null) || (firmwareStream == null) || (count <= 0))
            return skipLength;

        try {
            if (count < firmwareFile.length()) {
                skipLength = firmwareStream.skip(count);
                Logger.logError(TAG, "firmware skip:" + skipLength);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return skipLength;
    }

    public static void closeFirmware() {
        try {
            if (firmwareStream != null)
                firmwareStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        firmwareFile = null;
        firmwareStream = null;
    }

    public static void deleteFile(String path)
    {
        if(TextUtils.isEmpty(path))
            return;
        File f = new File(path);
		if(f.exists()) {
            f.delete();
        }
    }

    public static byte[] readFirmware(int length)
    {
        if ((firmwareFile == null) || (firmwareStream == null))
            return null;

        byte[] buffer = new byte[length];
        try {
            int readLength = firmwareStream.read(buffer);
            Logger.logError(TAG, "read length:" + readLength);
            // A read of 0 or -1 (end of stream) gives null; a short read, such as 100 bytes left
            // when 512 are asked for, gives a 100-byte array.
            if (readLength < 1)
                return null;
            else if (readLength < length)
                buffer = Arrays.copyOf(buffer, readLength);
            
        } catch (IOException e) {
            buffer = null;
            e.printStackTrace();
        }
        return buffer;
    }

    public static long openFirmware(String path)
    {
        long fileLength = -1;

        // Drops any earlier file first; if opening fails, the File may stay set with a null
        // stream, which read and skip then treat as not open.
        closeFirmware();
        
        try {
            firmwareFile = new File(path);
            firmwareStream = new FileInputStream(firmwareFile);
            fileLength = firmwareFile.length();
            Logger.logError(TAG, "firmware length:" + firmwareFile.length());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileLength;
    }
}
