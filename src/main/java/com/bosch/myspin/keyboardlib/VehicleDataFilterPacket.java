/*
 * Holds a count field and the key list, empty by default, in a packet of type 42.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Vehicle data keys the phone wants from the client.
 */
public class VehicleDataFilterPacket extends Packet2 {
    public static final int TYPE = 42;

    public CountField count = new CountField();
    public int[] keys = new int[0];

    public VehicleDataFilterPacket() {
        super(TYPE);
    }
}
