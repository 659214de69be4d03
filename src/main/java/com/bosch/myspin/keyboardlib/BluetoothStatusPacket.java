/*
 * Packet of type 73 whose only payload is the device name string, set through the public field
 * after construction.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Bluetooth status of the client: the connected device name.
 */
public class BluetoothStatusPacket extends Packet2 {
    public static final int TYPE = 73;

    public StringField deviceName = new StringField();

    public BluetoothStatusPacket() {
        super(TYPE);
    }
}
