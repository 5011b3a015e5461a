/*
 * Checks a local file against an expected MD5 string by hashing the file in 4096-byte chunks and
 * comparing lowercase hex digests.
 */
package com.evrotro.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Md5Checker {
    public static String toHex(byte[] data) {
        if (data == null || data.length <= 0)
            return "";

        final StringBuilder hex = new StringBuilder();
        for (int index = 0; index < data.length; ++index) {
            int b = data[index];
            // Masking after the shift keeps each nibble in 0..15 even for negative bytes, so the
            // byte 0xAB gives "ab"; Integer.toHexString produces lowercase digits.
            hex.append(Integer.toHexString((b >> 4) & 0x0F));
            hex.append(Integer.toHexString(b & 0x0F));
        }
        return hex.toString();
    }

    public static boolean verifyMd5(String serverMD5, String localPath) {
        // Anything shorter than 32 characters cannot be a full MD5 hex digest and is rejected
        // without reading the file.
        if (serverMD5 == null || serverMD5.length() < 32) {
            return false;
        }

        boolean ret = false;
        try {
            File f = new File(localPath);
            if (f.exists()) {
                FileInputStream fileStream = null;
                // The do/while(false) body runs exactly once.
                do {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    fileStream = new FileInputStream(f);
                    byte[] buffer = new byte[4096];
                    long readTotal = 0;
                    long verifyTotal = f.length();
                    int readCount = 0;
                    // Reads until the byte count reaches the length taken at the start, or until
                    // the thread is interrupted, in which case the partial digest will not match.
                    while ((readTotal < verifyTotal) && !Thread.interrupted()) {
                        readCount = fileStream.read(buffer);
                        readTotal += readCount;
                        digest.update(buffer, 0, readCount);
                    }
                    fileStream.close();

                    byte[] digestByte = digest.digest();
                    String newMD5 = toHex(digestByte).toLowerCase();
                    Logger.logError("MD5", "DigestStr->" + newMD5);

                    // Case is ignored on both sides, but any characters beyond 32 in serverMD5
                    // make the comparison fail; any exception leaves ret false.
                    if (newMD5.equals(serverMD5.toLowerCase())) {
                        ret = true;
                    }
                } while (false);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
