/*
 * Holds a small signed value that travels on the wire as a single byte.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;

/**
 * The decimal exponent of a {@link FixedPointNumber}, one signed byte; also read alone as a small
 * code, e.g. the key code of a client key event.
 */
public class FixedPointScale implements PacketField {
    /**
     * Public and mutable, unlike the mantissa's value; read overwrites it in place and it starts
     * at 0.
     */
    public int value;

    public FixedPointScale() {
    }

    public FixedPointScale(int value) {
        this.value = value;
    }

    @Override
    public void read(DataReader reader) throws IOException {
        value = reader.readByte();
    }

    @Override
    public void write(DataWriter writer) throws IOException {
        writer.writeByte(value);
    }
}
