/*
 * Tests the one-decimal rounding and the readout format of SpeedConverter under the US locale. The
 * @Before method sets that locale and the @After method restores it, so a comma decimal separator
 * cannot change the expected strings.
 */
package com.evrotro.app.rules;

import com.evrotro.app.units.SpeedConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class SpeedConverterRulesTest {
    private Locale saved;

    @Before
    public void usLocale() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void kmToMilesIsRoundedToOneDecimal() {
        assertEquals(62.1, SpeedConverter.kmToMiles(100), 0.0);
        // 12.5 km is about 7.77 miles, which rounds to 7.8.
        assertEquals(7.8, SpeedConverter.kmToMiles(12.5), 0.0);
    }

    @Test
    public void milesToKmIsRoundedToOneDecimal() {
        // 10 miles is about 16.09 km, which rounds to 16.1.
        assertEquals(16.1, SpeedConverter.milesToKm(10), 0.0);
    }

    @Test
    public void readoutHasTwoIntegerDigitsAndOneDecimal() {
        // Values below 10 are zero-padded to two integer digits, while 123.4 keeps all three, so
        // two digits is a minimum width.
        assertEquals("00.0", SpeedConverter.formatNumber(0));
        assertEquals("05.0", SpeedConverter.formatNumber(5));
        assertEquals("12.3", SpeedConverter.formatNumber(12.34));
        assertEquals("123.4", SpeedConverter.formatNumber(123.4));
    }
}
