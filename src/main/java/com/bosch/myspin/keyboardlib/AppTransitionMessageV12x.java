/*
 * Packet of type 30, handed to PacketV12x, that holds an app transition type as a plain int and
 * its active flag in an IntValueV12x.
 */
package com.bosch.myspin.keyboardlib;

/**
 * App transition of the phone: type 2 transition, 3 inactive period; active 1 begins, 0 ends.
 */
public class AppTransitionMessageV12x extends PacketV12x {
    public static final int TYPE = 30;

    public int transitionType;
    public IntValueV12x active = new IntValueV12x();

    public AppTransitionMessageV12x() {
        super(TYPE);
    }
}
