/*
 * Holds one signed 64-bit value that reads and writes itself as a long through the packet reader
 * and writer.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;

/**
 * The mantissa of a {@link FixedPointNumber}, a signed 64-bit value; also sent alone, e.g. a time
 * in milliseconds.
 */
public class FixedPointMantissa implements PacketField {
    private long value;

    /**
     * The value stays 0 until read fills it.
     */
    public FixedPointMantissa() {
    }

    public FixedPointMantissa(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public int getSize() {
        // Fixed at the 8 bytes of a long, whatever the value.
        return 8;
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
