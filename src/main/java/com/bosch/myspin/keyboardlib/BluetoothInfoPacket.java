/*
 * A packet of type 44 with a command number and a Bluetooth address string field.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Bluetooth information of the phone (command 1).
 */
public class BluetoothInfoPacket extends Packet {
    public static final int TYPE = 44;

    public int command;
    public StringField address = new StringField();

    public BluetoothInfoPacket() {
        super(TYPE);
    }
}
