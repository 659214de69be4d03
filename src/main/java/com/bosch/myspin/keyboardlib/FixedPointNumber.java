/*
 * Pairs a scale with a mantissa; both fields start null until assigned.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A decimal number: mantissa * 10^scale, e.g. 48.5 as mantissa 48500000 with scale -6.
 */
public class FixedPointNumber {
    public FixedPointScale scale;
    public FixedPointMantissa mantissa;
}
