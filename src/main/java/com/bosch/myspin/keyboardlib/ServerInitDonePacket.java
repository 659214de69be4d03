/*
 * Packet2 with a single successful field; the constructor passes TYPE.
 */
package com.bosch.myspin.keyboardlib;

/**
 * End of the phone's init data; successful 1.
 */
public class ServerInitDonePacket extends Packet2 {
    public static final int TYPE = 18;

    public int successful;

    public ServerInitDonePacket() {
        super(TYPE);
    }
}
