/*
 * A type 23 packet with no fields of its own; the type alone carries it.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The client takes the focus back; answered by {@link FocusRevokePacket}.
 */
public class FocusLossPacket extends Packet {
    public static final int TYPE = 23;

    public FocusLossPacket() {
        super(TYPE);
    }
}
