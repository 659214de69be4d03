/*
 * Packet of type 18 carrying one capability integer field.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Runtime capability value of the phone.
 */
public class CapabilityPacket extends Packet {
    public static final int TYPE = 18;

    public IntField capabilities = new IntField();

    public CapabilityPacket() {
        super(TYPE);
    }
}
