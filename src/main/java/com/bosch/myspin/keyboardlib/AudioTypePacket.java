/*
 * Packet of type 65 carrying one audio type as a raw int rather than as the AudioType enum.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Audio type asked for by the client.
 */
public class AudioTypePacket extends Packet2 {
    public static final int TYPE = 65;

    public int audioType;

    public AudioTypePacket() {
        super(TYPE);
    }
}
