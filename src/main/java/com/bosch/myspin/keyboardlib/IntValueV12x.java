/*
 * Adds no behaviour of its own and inherits the 1.1.x read and write unchanged.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A signed 32-bit packet value of the 1.2.x protocol, laid out as in 1.1.x.
 */
public class IntValueV12x extends IntValueV11x {

    public IntValueV12x() {
    }

    public IntValueV12x(int value) {
        super(value);
    }
}
