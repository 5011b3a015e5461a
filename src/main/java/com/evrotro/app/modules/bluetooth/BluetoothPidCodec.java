/*
 * Stateless helpers for text lines and short byte frames that arrive from the device. Prefix tests
 * such as isBatteryLine identify a line type, and split-based parsers then extract one field from
 * it. The number parsers log and return 0 on empty or malformed input instead of throwing. Several
 * parsers index past a fixed prefix, so callers test a line with the matching isX method before
 * parsing it. The class also builds fresh three-byte ASCII commands.
 */
package com.evrotro.app.modules.bluetooth;

import com.evrotro.app.util.Logger;

import java.util.Arrays;
import java.util.Locale;

public class BluetoothPidCodec {
    protected static final String TAG = "SW->" + BluetoothPidCodec.class.getSimpleName();

    /**
     * Splits on ':' or '[' and returns the second field trimmed. "speed: 12" gives "12",
     * "temp[42]" gives "42]", and input with neither separator gives "".
     */
    public static String parseBracketValue(String s) {
        return s.split("\\:|\\[").length < 2 ? "" : s.split("\\:|\\[")[1].trim();
    }

    public static boolean isPid2d(String s) {
        return s.startsWith("pid2d=");
    }

    public static boolean isPid2(String s) {
        return s.startsWith("pid2=");
    }

    /**
     * The length guard matters for input made only of commas, such as ",,", which splits to an
     * empty array. For "1.5, 2, 3" the three CSV parsers return 1.5, 2.0 and 3.0.
     */
    public static float parseFirstCsvFloat(String s) {
        return s.split(",").length < 1 ? 0.0f : parseFloat(s.split(",")[0].trim());
    }

    public static float parseSecondCsvFloat(String s) {
        return s.split(",").length < 2 ? 0.0f : parseFloat(s.split(",")[1].trim());
    }

    public static float parseThirdCsvFloat(String s) {
        return s.split(",").length < 3 ? 0.0f : parseFloat(s.split(",")[2].trim());
    }

    /**
     * split drops trailing empty fields, so "1,2," counts as two fields, not three.
     */
    public static boolean isThreeFieldCsv(String s) {
        return s.split(",").length == 3;
    }

    /**
     * An empty string returns 0 without parsing, and malformed text logs and also returns 0, so a
     * result of 0 cannot be told apart from a literal "0".
     */
    public static int parseInt(String value) {
        int result = 0;
        if (value.length() > 0) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.logError(TAG, "int v=" + value);
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int parseIntRadix(String value, int radix) {
        int result = 0;
        if (value.length() > 0) {
            try {
                result = Integer.parseInt(value, radix);
            } catch (NumberFormatException e) {
                Logger.logError(TAG, "int v=" + value);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads the first two bytes as ASCII hex: '1','A' gives "1A", which is 26. A one-byte array is
     * zero-padded by copyOfRange, so the parse fails and returns 0.
     */
    public static int parseFirstHexWord(byte[] data) {
        return parseIntRadix(new String(Arrays.copyOfRange(data, 0, 2)), 16);
    }

    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale: "%.1f" with 3.14
     * gives "3.1", never "3,1".
     */
    public static String formatFloat(String pattern, float value) {
        return String.format(Locale.US, pattern, value);
    }

    /**
     * Builds a new array on every call, so a caller may change it freely.
     */
    public static byte[] getKtrCommand() {
        return new byte[]{'K', 'T', 'R'};
    }

    public static float parseFloat(String value) {
        float result = 0.0f;
        if (value.length() > 0) {
            try {
                result = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                Logger.logError(TAG, "float v=" + value);
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int parseSecondHexWord(byte[] data) {
        return parseIntRadix(new String(Arrays.copyOfRange(data, 2, 4)), 16);
    }

    public static byte[] getKsrCommand() {
        return new byte[]{'K', 'S', 'R'};
    }

    public static double parseDouble(String value) {
        double result = 0.0d;
        if (value.length() > 0) {
            try {
                result = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                Logger.logError(TAG, "float v=" + value);
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int parseThirdHexWord(byte[] data) {
        return parseIntRadix(new String(Arrays.copyOfRange(data, 4, 6)), 16);
    }

    public static byte[] getKarCommand() {
        return new byte[]{'K', 'A', 'R'};
    }

    /**
     * Takes the text after the first ':' and keeps only major.minor when there are more than two
     * dot parts. "ver: 1.2.3" gives 1.2, and "ver: 1.10" gives 1.1.
     */
    public static float parseColonVersion(String line) {
        if (line.split(":").length < 2) {
            return 0.0f;
        }
        String version = line.split(":")[1].trim();
        if (version.split("\\.").length > 2) {
            return parseFloat(version.split("\\.")[0] + "." + version.split("\\.")[1]);
        }
        return parseFloat(version);
    }

    /**
     * The version is the first space-separated word, and at least one more word must follow.
     * "2.0.1 build" gives 2.0, while "2.0" alone gives 0.0.
     */
    public static float parseSpaceVersion(String line) {
        if (line.split(" ").length < 2) {
            return 0.0f;
        }
        String version = line.split(" ")[0].trim();
        if (version.split("\\.").length > 2) {
            return parseFloat(version.split("\\.")[0] + "." + version.split("\\.")[1]);
        }
        return parseFloat(version);
    }

    /**
     * Skips the prefix plus one separator character, so "BLE KOOFY 3.2" gives 3.2. The line needs
     * at least one character after the prefix, or substring throws.
     */
    public static float parseKoofyFirmware(String line) {
        return parseFloat(line.substring("BLE KOOFY".length() + 1).trim());
    }

    /**
     * "BT 1.4.7" is trimmed to "1.4.7" and cut to "1.4", giving 1.4.
     */
    public static float parseBtFirmware(String s) {
        String firmwareRevision = s.substring("BT ".length()).trim();
        Logger.logError(TAG, "firmwareRevision=" + firmwareRevision);
        Logger.logError(TAG, "data.split=" + Arrays.toString(firmwareRevision.split("\\.")));
        if (firmwareRevision.split("\\.").length > 2) {
            return parseFloat(firmwareRevision.split("\\.")[0] + "." + firmwareRevision.split("\\.")[1]);
        }
        return parseFloat(firmwareRevision);
    }

    /**
     * Returns "0" when s contains no ':'. Otherwise it returns the trimmed text after the first ':',
     * so "id: 17" and "id:17" give "17".
     */
    public static String parseSecondWord(String s) {
        return s.split(":").length < 2 ? "0" : s.split(":")[1].trim();
    }

    /**
     * Takes exactly six characters after a known prefix: "HX123456AB" gives "123456". Other
     * prefixes give "", and fewer than six characters after the prefix makes substring throw.
     */
    public static String extractSerial(String data) {
        String seriesNumber = new String("");
        if (data.startsWith("EVROTRO")) {
            seriesNumber = data.substring("EVROTRO".length(), "EVROTRO".length() + 6);
        } else if (data.startsWith("HX")) {
            seriesNumber = data.substring("HX".length(), "HX".length() + 6);
        }
        return seriesNumber;
    }

    public static boolean isSoftwareVersion(String s) {
        return s.startsWith("software version");
    }

    public static boolean isKoofyLine(String s) {
        return s.startsWith("BLE KOOFY");
    }

    public static boolean isBtLine(String s) {
        return s.startsWith("BT ");
    }

    public static boolean isFactoryModeLine(String s) {
        return s.startsWith("entered factory mod");
    }

    public static boolean isSpeedModeLine(String s) {
        return s.startsWith("speed mode");
    }

    public static boolean hasComma(String s) {
        return s.contains(",");
    }

    public static boolean isAudioLine(String s) {
        return s.startsWith("audio=");
    }

    public static boolean isBrandLine(String s) {
        return s.startsWith("brand=");
    }

    public static boolean isLanLine(String s) {
        return s.startsWith("lanid=");
    }

    public static boolean isBatteryLine(String s) {
        return s.startsWith("battery=");
    }

    public static boolean isBtVersionLine(String s) {
        return s.startsWith("BT version:");
    }

    /**
     * Splits on ':' or ','. For "speed:12,34", this method returns 12 and parseIntAtIndex2 returns
     * 34.
     */
    public static int parseIntAfterColon(String s) {
        return s.split(":|,").length < 2 ? 0 : parseInt(s.split(":|,")[1].trim());
    }

    public static int parseIntAtIndex2(String s) {
        return s.split(":|,").length < 3 ? 0 : parseInt(s.split(":|,")[2].trim());
    }

    /**
     * "battery=87" gives 87. parseKeyValueIntB and parseKeyValueIntC run the same code.
     */
    public static int parseKeyValueInt(String s) {
        return s.split("=").length < 2 ? 0 : parseInt(s.split("=")[1].trim());
    }

    public static int parseKeyValueIntB(String s) {
        return s.split("=").length < 2 ? 0 : parseInt(s.split("=")[1].trim());
    }

    public static int parseKeyValueIntC(String s) {
        return s.split("=").length < 2 ? 0 : parseInt(s.split("=")[1].trim());
    }

    /**
     * "brand=" splits to a single field, so it falls back to "EVROTRO", just as a line with no
     * '=' does.
     */
    public static String parseKeyValueName(String s) {
        return s.trim().split("=").length < 2 ? "EVROTRO" : s.split("=")[1].trim();
    }
}
