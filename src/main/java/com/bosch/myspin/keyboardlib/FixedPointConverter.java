/*
 * Converts a double into a fixed-point mantissa and negative decimal scale by formatting it and
 * joining its integer and fraction digits.
 */
package com.bosch.myspin.keyboardlib;

import java.util.Locale;

/**
 * Converts floating point values into a fixed point representation.
 */
public class FixedPointConverter {
    static FixedPointNumber toFixedPoint(final double value) {
        // German locale writes a comma separator with six decimals, so 1.5 becomes "1,500000",
        // giving mantissa 1500000 and scale -6.
        String[] splitValue = String.format(Locale.GERMAN, "%f", value).split(",");
        String mantissaValue = splitValue[0] + splitValue[1];
        int scaleValue = -splitValue[1].length();
        long longMantissaValue = Long.parseLong(mantissaValue);

        FixedPointNumber fixedPointNumber = new FixedPointNumber();
        fixedPointNumber.scale = new FixedPointScale(scaleValue);
        fixedPointNumber.mantissa = new FixedPointMantissa(longMantissaValue);
        return fixedPointNumber;
    }
}
