/*
 * Reads and writes a text value as a length-prefixed UTF-8 field through the packet reader and
 * writer, and reports its encoded size so packets can be sized before writing.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A text field: a 32-bit byte count followed by the UTF-8 bytes. A null value is written as empty
 * text.
 */
public class StringField implements PacketField {
    /**
     * Never null: both the constructor and setValue turn null into empty text.
     */
    private String value = "";

    public StringField() {
    }

    public StringField(String value) {
        setValue(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    /**
     * @return the number of bytes this field takes in a packet
     */
    public int getSize() {
        // Counts encoded bytes, not characters. Example: "é" is 2 bytes in UTF-8, so the field
        // takes 6.
        return 4 + value.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public void read(DataReader reader) throws IOException {
        // The byte count read from the stream sets the array size, and readFully then needs
        // exactly that many bytes.
        byte[] bytes = new byte[reader.readInt()];
        reader.readFully(bytes);
        value = new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void write(DataWriter writer) throws IOException {
        // Encoded once, so the count written always matches the bytes that follow.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writer.writeInt(bytes.length);
        writer.write(bytes);
    }

    @Override
    public String toString() {
        return value;
    }
}
