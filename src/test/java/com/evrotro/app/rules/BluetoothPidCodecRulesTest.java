/*
 * Checks the static line parsers of BluetoothPidCodec against reply lines from the board, each
 * still ending in CR LF as the connection delivers them. Each test pairs a line predicate with the
 * parser that pulls its value out. The tests also cover the fallbacks: zero for a missing or
 * non-numeric field, an empty serial when the prefix does not match, and false for a short CSV.
 */
package com.evrotro.app.rules;

import com.evrotro.app.modules.bluetooth.BluetoothPidCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Lines arrive as the connection hands them on: with their CR LF. Robolectric: error paths log. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPidCodecRulesTest {

    @Test
    public void speedModeWithoutLearnerField() {
        // The line has no learner field, so hasComma is false and parseIntAtIndex2 falls back to
        // 0, while the mode after the colon still parses as 2.
        String line = "speed mode: 2\r\n";
        assertTrue(BluetoothPidCodec.isSpeedModeLine(line));
        assertEquals(2, BluetoothPidCodec.parseIntAfterColon(line));
        assertFalse(BluetoothPidCodec.hasComma(line));
        assertEquals(0, BluetoothPidCodec.parseIntAtIndex2(line));
    }

    @Test
    public void speedModeWithLearnerField() {
        // The same line now has a comma: the mode 3 comes before it and the learner value 1 after
        // it.
        String line = "speed mode: 3,1\r\n";
        assertEquals(3, BluetoothPidCodec.parseIntAfterColon(line));
        assertTrue(BluetoothPidCodec.hasComma(line));
        assertEquals(1, BluetoothPidCodec.parseIntAtIndex2(line));
    }

    @Test
    public void keyValueIntegers() {
        // isAudioLine tests the key, so a battery line is rejected. Each of the three
        // parseKeyValueInt variants reads the integer after the equals sign (here 1, 2 and 87) and
        // ignores the trailing CR LF.
        assertTrue(BluetoothPidCodec.isAudioLine("audio=1\r\n"));
        assertFalse(BluetoothPidCodec.isAudioLine("battery=87\r\n"));
        assertEquals(1, BluetoothPidCodec.parseKeyValueInt("audio=1\r\n"));
        assertEquals(2, BluetoothPidCodec.parseKeyValueIntB("lanid=2\r\n"));
        assertEquals(87, BluetoothPidCodec.parseKeyValueIntC("battery=87\r\n"));
    }

    @Test
    public void keyWithoutANumberGivesZero() {
        // An empty value and a non-numeric word both give 0 rather than an exception.
        assertEquals(0, BluetoothPidCodec.parseKeyValueIntC("battery=\r\n"));
        assertEquals(0, BluetoothPidCodec.parseKeyValueIntC("battery=full\r\n"));
    }

    @Test
    public void brandName() {
        assertTrue(BluetoothPidCodec.isBrandLine("brand=HX\r\n"));
        assertEquals("HX", BluetoothPidCodec.parseKeyValueName("brand=HX\r\n"));
    }

    @Test
    public void btVersionValueFollowsTheColon() {
        // The value is everything after the colon, with the space and the CR LF dropped.
        String line = "BT version: 1.4.7\r\n";
        assertTrue(BluetoothPidCodec.isBtVersionLine(line));
        assertEquals("1.4.7", BluetoothPidCodec.parseBracketValue(line));
    }

    @Test
    public void secondWordFollowsTheColonWithOrWithoutASpace() {
        // The space after the colon is optional: both lines give 17, without the CR LF.
        assertEquals("17", BluetoothPidCodec.parseSecondWord("id: 17\r\n"));
        assertEquals("17", BluetoothPidCodec.parseSecondWord("id:17\r\n"));
    }

    @Test
    public void pid2ReplyWithThreeFields() {
        // pid2 and pid2d are told apart in both directions. The CSV part comes from splitting on
        // '=' and trimming off the CR LF.
        String line = "pid2=3.00,7.50,0.25\r\n";
        assertTrue(BluetoothPidCodec.isPid2(line));
        assertFalse(BluetoothPidCodec.isPid2d(line));
        assertTrue(BluetoothPidCodec.isPid2d("pid2d=3.00,7.50,0.25\r\n"));
        assertFalse(BluetoothPidCodec.isPid2("pid2d=3.00,7.50,0.25\r\n"));
        String csv = line.split("=")[1].trim();
        assertTrue(BluetoothPidCodec.isThreeFieldCsv(csv));
        // A zero delta works here because 3.0, 7.5 and 0.25 are exact binary fractions.
        assertEquals(3.0f, BluetoothPidCodec.parseFirstCsvFloat(csv), 0f);
        assertEquals(7.5f, BluetoothPidCodec.parseSecondCsvFloat(csv), 0f);
        assertEquals(0.25f, BluetoothPidCodec.parseThirdCsvFloat(csv), 0f);
    }

    @Test
    public void pid2WithAMissingOrEmptyLastFieldIsInvalid() {
        // Two fields fail, and so does a trailing comma that leaves the third field empty.
        assertFalse(BluetoothPidCodec.isThreeFieldCsv("3.00,7.50"));
        assertFalse(BluetoothPidCodec.isThreeFieldCsv("3.00,7.50,"));
    }

    @Test
    public void softwareVersionAfterColon() {
        assertTrue(BluetoothPidCodec.isSoftwareVersion("software version: 1.14\r\n"));
        assertEquals(1.14f, BluetoothPidCodec.parseColonVersion("software version: 1.14\r\n"), 0f);
    }

    @Test
    public void softwareVersionKeepsMajorMinor() {
        // Only the first two parts of a three-part version are read, so 1.2.3 becomes 1.2f.
        assertEquals(1.2f, BluetoothPidCodec.parseColonVersion("software version: 1.2.3\r\n"), 0f);
    }

    @Test
    public void softwareVersionWithoutColonIsZero() {
        // With no colon there is no value, and the parser returns 0 rather than failing.
        assertEquals(0f, BluetoothPidCodec.parseColonVersion("software version\r\n"), 0f);
    }

    @Test
    public void modelNumberIsThreeHexWords() {
        // The model bytes are ASCII hex text, read two characters per word: 1A gives 26, 08 gives
        // 8 and 02 gives 2.
        byte[] model = "1A0802".getBytes();
        assertEquals(26, BluetoothPidCodec.parseFirstHexWord(model));
        assertEquals(8, BluetoothPidCodec.parseSecondHexWord(model));
        assertEquals(2, BluetoothPidCodec.parseThirdHexWord(model));
    }

    @Test
    public void shortModelNumberGivesZeroForMissingWords() {
        // With only two characters, the first word is 3 and any word past the end reads as 0.
        byte[] model = "03".getBytes();
        assertEquals(3, BluetoothPidCodec.parseFirstHexWord(model));
        assertEquals(0, BluetoothPidCodec.parseSecondHexWord(model));
    }

    @Test
    public void serialIsSixCharactersAfterTheBrand() {
        // The serial is the six characters after an upper-case prefix, so any characters after
        // them are cut off. The same letters in mixed case do not match and give an empty string.
        assertEquals("123456", BluetoothPidCodec.extractSerial("EVROTRO123456"));
        assertEquals("654321", BluetoothPidCodec.extractSerial("HX654321AB"));
        assertEquals("", BluetoothPidCodec.extractSerial("Evrotro123456"));
    }
}
