/*
 * The payload is laid out in name order: data as a count plus bytes, then key, then length.
 */
package com.bosch.myspin.keyboardlib;

/**
 * OEM data: a key and its bytes.
 */
public class OemDataPacket extends Packet2 {
    public static final int TYPE = 161;

    public IntField key = new IntField();
    public byte[] data;
    public LengthField length = new LengthField();

    public OemDataPacket() {
        super(TYPE);
    }
}
