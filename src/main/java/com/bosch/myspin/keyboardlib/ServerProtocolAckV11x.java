/*
 * PacketV11x with a single successful field; the constructor passes TYPE.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone's answer to the client protocol version; successful 1.
 */
public class ServerProtocolAckV11x extends PacketV11x {
    public static final int TYPE = 2;

    public int successful;

    public ServerProtocolAckV11x() {
        super(TYPE);
    }
}
