/*
 * A type 21 packet with no fields of its own beyond the packet type.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The client gives the focus to the phone; answered by {@link FocusGrantPacket}.
 */
public class FocusGainPacket extends Packet {
    public static final int TYPE = 21;

    public FocusGainPacket() {
        super(TYPE);
    }
}
