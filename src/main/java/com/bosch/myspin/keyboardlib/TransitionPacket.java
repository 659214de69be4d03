/*
 * Holds a transition command as an int and its begin or end state as an int field in a packet of
 * type 30.
 */
package com.bosch.myspin.keyboardlib;

/**
 * App transition of the phone: command 2 transition, 3 inactive period; state 1 begins, 0 ends.
 */
public class TransitionPacket extends PacketV11x {
    public static final int TYPE = 30;

    public int command;
    public IntField state = new IntField();

    public TransitionPacket() {
        super(TYPE);
    }
}
