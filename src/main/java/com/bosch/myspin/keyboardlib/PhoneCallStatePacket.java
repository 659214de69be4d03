/*
 * A Packet message of type 54, not a Packet2, holding one of the event type codes above and its
 * begin or end state.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone state: event type 1 call, 2 app transition, 3 inactive period; state 1 begins, 0 ends.
 */
public class PhoneCallStatePacket extends Packet {
    public static final int TYPE = 54;

    public int eventType;
    public IntField state = new IntField();

    public PhoneCallStatePacket() {
        super(TYPE);
    }
}
