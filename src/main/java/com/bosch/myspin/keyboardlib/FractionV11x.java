/*
 * Both parts start null; e.g. numerator 125 with exponent -2 is 1.25.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A decimal fraction of the 1.1.x protocol: numerator * 10^exponent.
 */
public class FractionV11x {
    public IntValueV11x exponent;
    public LongValueV11x numerator;
}
