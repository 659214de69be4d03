/*
 * Holds one int for 1.1.x packets; read and write move it through the DataReader and DataWriter as
 * a 32-bit value, and get and set access it directly.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;

/**
 * A signed 32-bit packet value of the 1.1.x protocol.
 */
public class IntValueV11x implements PacketField {
    private int value;

    public IntValueV11x() {
    }

    public IntValueV11x(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }

    @Override
    public void read(DataReader reader) throws IOException {
        value = reader.readInt();
    }

    @Override
    public void write(DataWriter writer) throws IOException {
        writer.writeInt(value);
    }
}
