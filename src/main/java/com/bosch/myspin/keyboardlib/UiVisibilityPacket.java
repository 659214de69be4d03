/*
 * Carries the visibility of the phone's screen as one int in a packet of type 25.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Visibility of the phone's screen on the client; above 0 means visible.
 */
public class UiVisibilityPacket extends Packet2 {
    public static final int TYPE = 25;

    public int visibility;

    public UiVisibilityPacket() {
        super(TYPE);
    }
}
