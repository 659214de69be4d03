/*
 * Carries the client's touch state as a single int in a base packet of type 25.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Touch state of the client screen; a state above 0 means the phone's screen is shown.
 */
public class TouchStatePacket extends Packet {
    public static final int TYPE = 25;

    public int state;

    public TouchStatePacket() {
        super(TYPE);
    }
}
