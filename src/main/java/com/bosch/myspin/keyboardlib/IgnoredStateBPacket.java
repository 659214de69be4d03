/*
 * A type 26 packet with the same single int state field as the A packet.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Second state answer of the phone, like {@link IgnoredStateAPacket}.
 */
public class IgnoredStateBPacket extends Packet2 {
    public static final int TYPE = 26;

    public int state;

    public IgnoredStateBPacket() {
        super(TYPE);
    }
}
