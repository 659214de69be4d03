/*
 * A type 24 packet carrying the returned focus role as a plain int.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The phone gives the focus back to the client.
 */
public class FocusRevokePacket extends Packet {
    public static final int TYPE = 24;

    public int role;

    public FocusRevokePacket() {
        super(TYPE);
    }
}
