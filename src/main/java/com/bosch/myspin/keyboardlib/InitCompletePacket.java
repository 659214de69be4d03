/*
 * Packet type 2, which carries the command it answers, is created with its type passed to Packet.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone's answer to the handshake request (command 1).
 */
public class InitCompletePacket extends Packet {
    public static final int TYPE = 2;

    public int command;

    public InitCompletePacket() {
        super(TYPE);
    }
}
