/*
 * Packet2 holding a single int request type; the constructor passes TYPE as the packet type.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A request; type 6 starts and 7 stops the OEM data exchange.
 */
public class RequestPacket extends Packet2 {
    public static final int TYPE = 162;

    public int requestType;

    public RequestPacket() {
        super(TYPE);
    }
}
