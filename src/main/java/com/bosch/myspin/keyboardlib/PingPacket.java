/*
 * A Packet2 message of type 128, one below its answer PingAckPacket, with one counter field.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Sent by the phone while its timeout runs; the client answers with {@link PingAckPacket}.
 */
public class PingPacket extends Packet2 {
    public static final int TYPE = 128;

    public IntField counter = new IntField();

    public PingPacket() {
        super(TYPE);
    }
}
