/*
 * Data holder for the type 17 packet on the Packet2 base; its only payload is the raw int
 * successful.
 */
package com.bosch.myspin.keyboardlib;

/**
 * End of the client's init data; successful 1.
 */
public class ClientInitDonePacket extends Packet2 {
    public static final int TYPE = 17;

    public int successful;

    public ClientInitDonePacket() {
        super(TYPE);
    }
}
