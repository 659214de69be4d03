/*
 * Carries the same status and constraints fields with the same type 63 as VoiceSessionPacket, but
 * as a Packet2.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Voice control session status of the client.
 */
public class VoiceSessionStatusPacket extends Packet2 {
    public static final int TYPE = 63;

    public int status;
    public int constraints;

    public VoiceSessionStatusPacket() {
        super(TYPE);
    }
}
