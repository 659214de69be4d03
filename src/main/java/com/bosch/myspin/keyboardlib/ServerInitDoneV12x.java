/*
 * PacketV12x with a single successful field; the constructor passes TYPE.
 */
package com.bosch.myspin.keyboardlib;

/**
 * End of the phone's init data; successful 1.
 */
public class ServerInitDoneV12x extends PacketV12x {
    public static final int TYPE = 18;

    public int successful;

    public ServerInitDoneV12x() {
        super(TYPE);
    }
}
