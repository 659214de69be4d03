/*
 * Both parts start null; e.g. numerator 5 with exponent 3 is 5000.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A decimal fraction of the 1.2.x protocol: numerator * 10^exponent.
 */
public class FractionV12x {
    public IntValueV12x exponent;
    public LongValueV12x numerator;
}
