/*
 * Packet of type 67 with public fields for event type, data type, data length and raw data; the
 * length sits in its own holder beside the array.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Custom data of the client: event type 1 a string (data type 1 Bluetooth address, 2 to 7
 * versions), 5 a key (key code, then an optional timestamp; data type is the key action).
 */
public class ClientCustomDataPacket extends Packet2 {
    public static final int TYPE = 67;

    public int eventType;
    public DataType dataType = new DataType();
    public DataLength dataLength = new DataLength();
    /**
     * Starts null; dataLength is a separate field, not derived from it.
     */
    public byte[] data;

    /**
     * Kind of the data, or the key action.
     */
    public static class DataType {
        public short value;
    }

    /**
     * Length of the data in bytes.
     */
    public static class DataLength {
        public int value;
    }

    public ClientCustomDataPacket() {
        super(TYPE);
    }
}
