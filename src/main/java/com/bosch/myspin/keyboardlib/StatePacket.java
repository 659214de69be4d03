/*
 * Packet of type 34 carrying a state type and its value, the value held in a CountField made with
 * the packet.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone state: state type 1 phone call (1/0), 4 launcher app state, 5 push-to-talk availability.
 */
public class StatePacket extends Packet2 {
    public static final int TYPE = 34;

    public int stateType;
    public CountField value = new CountField();

    public StatePacket() {
        super(TYPE);
    }
}
