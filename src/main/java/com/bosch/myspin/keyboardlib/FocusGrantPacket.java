/*
 * A type 22 packet whose role field is a plain int that starts at 0.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The phone takes the focus given by the client.
 */
public class FocusGrantPacket extends Packet {
    public static final int TYPE = 22;

    public int role;

    public FocusGrantPacket() {
        super(TYPE);
    }
}
