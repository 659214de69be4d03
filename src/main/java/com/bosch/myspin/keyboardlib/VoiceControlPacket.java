/*
 * Holds the request or resign as one int in a packet of type 64.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Voice control request or resign of the phone.
 */
public class VoiceControlPacket extends Packet2 {
    public static final int TYPE = 64;

    public int value;

    public VoiceControlPacket() {
        super(TYPE);
    }
}
