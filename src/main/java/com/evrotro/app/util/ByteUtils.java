/*
 * Converts bytes and ints to uppercase hex text and classifies byte arrays as printable ASCII or
 * readable text.
 */
package com.evrotro.app.util;

/*
 * Simple class to handle byte array
 */
public class ByteUtils {

        /**
         * Indexed by a nibble value 0..15 to give its uppercase hex digit.
         */
        protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
        public static String byteToHex(byte b) {
                char[] hexChars = new char[2];
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "FF" instead
                // of a negative index.
                int v = b & 0xFF;
                hexChars[0] = hexArray[v >>> 4];
                hexChars[1] = hexArray[v & 0x0F];
                return new String(hexChars);
        }

        public static String intToHex(int inp, int length) {
                int v = inp;
                String retv = "";
                while(length > 0) {
                        // Emits exactly length low-order nibbles, most significant first:
                        // intToHex(0x1A3, 2) gives "A3" and intToHex(5, 4) gives "0005".
                        retv = hexArray[v & 0x0F] + retv;
                        // The unsigned shift lets negative values supply their high bits, so -1
                        // with length 8 gives "FFFFFFFF".
                        v = v >>> 4;
                        --length;
                }
                return retv;
        }
    /**
     *  Convert a byte array to a hex String
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Convert a byte array to a hex string
     *
     * @param bytes input byte array to be converted
     * @param offset starting offset
     * @param length length in bytes to be interpreted
     */

    public static String bytesToHexRange(byte[] bytes, int offset, int length) {
        // guard array out of bounds exception
        if (length + offset > bytes.length) {
            // Clamps length to what remains after offset: with 10 bytes, offset 8 and length 5,
            // only 2 bytes are converted.
            length  = bytes.length - offset;
        }
        // An offset past the end makes length negative, which is clamped to 0 and yields an empty
        // string.
        if (length < 0)
            length = 0;

        char[] hexChars = new char[length * 2];
        for (int j = 0; j < length; j++) {
            int v = bytes[j + offset] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Convert a byte array to a printable ascii
     *
     * @param bytes input byte array to be converted
     */

    public static String toPrintableAscii(byte[] bytes) {
        char[] asciiText = new char[bytes.length];
        for (int index = 0; index < bytes.length; index++) {
            int b = bytes[index] & 0xff;
            // Control bytes and everything above '~', including all values 0x80 and up, become
            // '.', so the output length always equals the input length.
            if (b < 0x20 || b > 0x7e) {
                asciiText[index] = '.';
            } else {
                asciiText[index] = (char)b;
            }
        }
        return new String(asciiText);
    }

    /**
     * Check whether a byte array is readable text: printable ascii plus CR, LF and TAB
     *
     * @param bytes input byte array to be checked
     */

    public static Boolean isTextBytes(byte[] bytes) {
        for (int index = 0; index < bytes.length; index++) {
            int b = bytes[index] & 0xff;
            if (b >= 0x20 && b <= 0x7e) {
                continue;
            }
            else if (b == 0x0a || b == 0x0d || b == 0x09) {
                continue;
            }
            return false;
        }
        return true;
    }
    //
    // true: all bytes are printable
    // false: some bytes are non-printable
    //
    public static Boolean isPrintableBytes(byte[] bytes) {
        for (int index = 0; index < bytes.length; index++) {
            int b = bytes[index] & 0xff;
            if (b < 0x20 || b > 0x7e)
                return false;
        }
        return true;
    }
}
