/*
 * A 32-bit IntField whose value gives the number of following entries.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A 32-bit field holding the number of entries of a following array or block.
 */
public class CountField extends IntField {

    public CountField() {
    }

    public CountField(int count) {
        super(count);
    }
}
