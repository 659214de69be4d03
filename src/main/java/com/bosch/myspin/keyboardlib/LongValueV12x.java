/*
 * Inherits the 1.1.x 64-bit layout unchanged, with no behaviour of its own.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A signed 64-bit packet value of the 1.2.x protocol, laid out as in 1.1.x.
 */
public class LongValueV12x extends LongValueV11x {

    public LongValueV12x() {
    }

    public LongValueV12x(long value) {
        super(value);
    }
}
