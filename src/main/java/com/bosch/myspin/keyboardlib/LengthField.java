/*
 * A LengthField is an IntField that marks its value as a byte length, and it reads and writes in
 * exactly the same way.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A 32-bit field holding the length in bytes of a following payload.
 */
public class LengthField extends IntField {

    public LengthField() {
    }

    public LengthField(int length) {
        super(length);
    }
}
