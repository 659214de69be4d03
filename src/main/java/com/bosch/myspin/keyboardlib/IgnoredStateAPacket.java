/*
 * A type 22 packet holding one plain int state that starts at 0.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone's answer to a pixel format request, which it does not apply.
 */
public class IgnoredStateAPacket extends Packet2 {
    public static final int TYPE = 22;

    public int state;

    public IgnoredStateAPacket() {
        super(TYPE);
    }
}
