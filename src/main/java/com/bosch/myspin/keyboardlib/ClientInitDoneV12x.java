/*
 * Same single-int payload and type 17 as ClientInitDonePacket, but built on the PacketV12x base
 * instead.
 */
package com.bosch.myspin.keyboardlib;

/**
 * End of the client's init data; successful 1.
 */
public class ClientInitDoneV12x extends PacketV12x {
    public static final int TYPE = 17;

    public int successful;

    public ClientInitDoneV12x() {
        super(TYPE);
    }
}
