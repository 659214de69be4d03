/*
 * Carries one vehicle data entry as a numeric key field and a string value field in a packet of
 * type 55.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Vehicle data: a key and its JSON value.
 */
public class TimestampedDataPacket extends Packet2 {
    public static final int TYPE = 55;

    public IntField key = new IntField();
    public StringField value = new StringField();

    public TimestampedDataPacket() {
        super(TYPE);
    }
}
