/*
 * Carries the client's voice support info and constraints as a Packet2, with type 61 passed to the
 * superclass.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Voice control support of the client.
 */
public class VoiceSupportInfoPacket extends Packet2 {
    public static final int TYPE = 61;

    public int info;
    public int constraints;

    public VoiceSupportInfoPacket() {
        super(TYPE);
    }
}
