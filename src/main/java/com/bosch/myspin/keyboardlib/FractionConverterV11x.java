package com.bosch.myspin.keyboardlib;

import java.util.Locale;

/**
 * Helper class to convert a float value into a MySPIN protocol fraction.
 */
public class FractionConverterV11x {
    /**
     * Converts a float value into a MySPIN protocol fraction with as much as precision as possible.
     * @param value value to convert
     * @return corresponding fraction
     */
    /* package */
    static FractionV11x toFraction(final double value) {
        // The German locale forces a comma decimal separator, so the split below always yields two
        // parts. For example, 12.5 gives "12,500000", which becomes numerator 12500000 with
        // exponent -6.
        String numerator = String.format(Locale.GERMAN, "%f", value);
        String[] numerators = numerator.split(",");
        numerator = numerators[0] + numerators[1];
        int exp = -numerators[1].length();

        long num = Long.parseLong(numerator);

        FractionV11x result = new FractionV11x();
        result.exponent = new IntValueV11x(exp);
        result.numerator = new LongValueV11x(num);
        return result;
    }
}
