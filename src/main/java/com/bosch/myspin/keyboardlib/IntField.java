/*
 * Holds one int that is read and written as a signed 32-bit value through the DataReader and
 * DataWriter of the packet code, and whose text form is its decimal value.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;

/**
 * A signed 32-bit packet field.
 */
public class IntField implements PacketField {
    private int value;

    public IntField() {
    }

    public IntField(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public void read(DataReader reader) throws IOException {
        // Replaces the held value with the next int of the stream, so read must come at this
        // field's place in the packet layout.
        value = reader.readInt();
    }

    @Override
    public void write(DataWriter writer) throws IOException {
        writer.writeInt(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
