/*
 * A type 32 packet carrying one integer action field for the phone's focus state.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Focus control state of the phone.
 */
public class FocusControlStatePacket extends Packet2 {
    public static final int TYPE = 32;

    public IntField action = new IntField();

    public FocusControlStatePacket() {
        super(TYPE);
    }
}
