/*
 * PacketV12x with a single successful field; the constructor passes TYPE.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone's answer to the client init; successful 1.
 */
public class ServerInitAckV12x extends PacketV12x {
    public static final int TYPE = 10;

    public int successful;

    public ServerInitAckV12x() {
        super(TYPE);
    }
}
