/*
 * Packet2 with a single successful field; the constructor passes TYPE.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone's answer to the client protocol version; successful 1.
 */
public class ServerProtocolAcknowledgePacket extends Packet2 {
    public static final int TYPE = 2;

    public int successful;

    public ServerProtocolAcknowledgePacket() {
        super(TYPE);
    }
}
