/*
 * Holds one long for 1.1.x packets, read and written as a 64-bit value, and it has no getter or
 * setter.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;

/**
 * A signed 64-bit packet value of the 1.1.x protocol.
 */
public class LongValueV11x implements PacketField {
    private long value;

    public LongValueV11x() {
    }

    public LongValueV11x(long value) {
        this.value = value;
    }

    @Override
    public void read(DataReader reader) throws IOException {
        value = reader.readLong();
    }

    @Override
    public void write(DataWriter writer) throws IOException {
        writer.writeLong(value);
    }
}
