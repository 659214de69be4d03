/*
 * A Packet2 message of type 129, one above PingPacket's 128, with one counter field.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The client's answer to a {@link PingPacket}, with its counter.
 */
public class PingAckPacket extends Packet2 {
    public static final int TYPE = 129;

    public IntField counter = new IntField();

    public PingAckPacket() {
        super(TYPE);
    }
}
