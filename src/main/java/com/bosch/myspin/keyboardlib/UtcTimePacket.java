/*
 * Carries a command int and a millisecond time value in a packet of type 16.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone time (command 4).
 */
public class UtcTimePacket extends Packet {
    public static final int TYPE = 16;

    public int command;
    public UtcTimeValue time = new UtcTimeValue();

    public UtcTimePacket() {
        super(TYPE);
    }
}
