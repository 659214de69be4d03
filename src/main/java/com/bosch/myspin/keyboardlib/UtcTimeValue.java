/*
 * Passes a millisecond count to the base mantissa type; the no-argument constructor leaves the
 * base defaults.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A UTC time in milliseconds since 1970.
 */
public class UtcTimeValue extends FixedPointMantissa {

    public UtcTimeValue() {
    }

    public UtcTimeValue(long milliseconds) {
        super(milliseconds);
    }
}
