/*
 * PacketV12x with a single successful field; the constructor passes TYPE.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone's answer to the client protocol version; successful 1.
 */
public class ServerProtocolAckV12x extends PacketV12x {
    public static final int TYPE = 2;

    public int successful;

    public ServerProtocolAckV12x() {
        super(TYPE);
    }
}
