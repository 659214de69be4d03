/*
 * Phone packet of type 24 whose payload is just status, written as one big-endian 4-byte int.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone's answer to an override compression request; status 1.
 */
public class OverrideCompressionAckPacket extends Packet2 {
    public static final int TYPE = 24;

    public int status;

    public OverrideCompressionAckPacket() {
        super(TYPE);
    }
}
