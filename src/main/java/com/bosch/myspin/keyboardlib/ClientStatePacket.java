/*
 * Data holder for the type 35 packet: stateType is a raw int that selects the meaning, and value
 * is an IntField that holds the state.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Vehicle state: state type 1 parking (value 0 = stopped), 2 night mode (value above 0).
 */
public class ClientStatePacket extends Packet2 {
    public static final int TYPE = 35;

    public int stateType;
    public IntField value = new IntField();

    public ClientStatePacket() {
        super(TYPE);
    }
}
