/*
 * Packet2 with a single successful field; the constructor passes TYPE.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone's answer to the client init; successful 1.
 */
public class ServerInitAcknowledgePacket extends Packet2 {
    public static final int TYPE = 10;

    public int successful;

    public ServerInitAcknowledgePacket() {
        super(TYPE);
    }
}
