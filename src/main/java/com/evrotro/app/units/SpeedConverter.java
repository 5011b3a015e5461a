/*
 * Converts speeds between kilometres and miles and formats them to one decimal place.
 */
package com.evrotro.app.units;

import com.evrotro.app.modules.bluetooth.BluetoothPidCodec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class SpeedConverter {
    public static String formatNumber(double speed) {
        // Pads to at least two integer digits and one decimal: 5.0 gives "05.0", while 123.4 stays
        // "123.4".
        return new DecimalFormat("00.0").format(speed);
    }

    public static String formatDecimal(BigDecimal value) {
        value = value.setScale(1, RoundingMode.HALF_EVEN);
        return value.toString();
    }

    public static double kmToMiles(double kilometers) {
        // The product is rounded to one decimal by formatDecimal and parsed back, so 100 km
        // becomes 62.1 rather than 62.13712.
        return BluetoothPidCodec.parseDouble(formatDecimal(new BigDecimal(kilometers).multiply(new BigDecimal(0.6213712))));
    }

    public static double milesToKm(double miles) {
        return BluetoothPidCodec.parseDouble(formatDecimal(new BigDecimal(miles).multiply(new BigDecimal(1.609344))));
    }
}
