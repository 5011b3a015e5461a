/*
 * Turns bytes into strings and compares string prefixes ignoring case.
 */
package com.evrotro.app.util;

public class ByteConverter {

    public static String bytesToString(byte[] bytes){
        // A trailing zero byte is dropped before decoding with the default charset, so {0x41,
        // 0x00} gives "A".
        if(ByteUtils.bytesToHex(bytes).endsWith("00"))
            return new String(bytes, 0, bytes.length - 1);
        else
            return new String(bytes);
    }

    public static boolean startsWithIgnoreCase(String str1, String str2){
        return str1.toLowerCase().startsWith(str2.toLowerCase());
    }
}
