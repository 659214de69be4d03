/*
 * Packet of type 31 whose soft key event type and key number are plain public int fields, with the
 * type handed to the Packet2 base.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A soft key of the client: event type 1 press, 2 release; key 1 home, 2 back, 3 menu.
 */
public class SoftKeyPacket extends Packet2 {
    public static final int TYPE = 31;

    public int eventType;
    public int keyNumber;

    public SoftKeyPacket() {
        super(TYPE);
    }
}
