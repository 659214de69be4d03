/*
 * Carries voice support info and constraints as a Packet, sharing type 61 with
 * VoiceSupportInfoPacket.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Voice control support of the client.
 */
public class VoiceSupportPacket extends Packet {
    public static final int TYPE = 61;

    public int info;
    public int constraints;

    public VoiceSupportPacket() {
        super(TYPE);
    }
}
