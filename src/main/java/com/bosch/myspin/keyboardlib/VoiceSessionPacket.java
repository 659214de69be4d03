/*
 * Carries the client's voice session status and constraints as a Packet, with type 63 passed to
 * the superclass constructor.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Voice control session status of the client.
 */
public class VoiceSessionPacket extends Packet {
    public static final int TYPE = 63;

    public int status;
    public int constraints;

    public VoiceSessionPacket() {
        super(TYPE);
    }
}
