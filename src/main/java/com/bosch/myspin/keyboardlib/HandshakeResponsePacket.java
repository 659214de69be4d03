/*
 * A type 11 packet answering the handshake for 1.0.x with the client name, screen size, frame
 * format and capability bits.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Client init data of the 1.0.x protocol: name, screen size and frame format.
 */
public class HandshakeResponsePacket extends Packet {
    public static final int TYPE = 11;

    public StringField name = new StringField();
    public IntField screenWidth = new IntField();
    public IntField screenHeight = new IntField();
    /**
     * Plain ints that start at 0, not field objects.
     */
    public int compressionType;
    public int pixelFormat;
    public int pixelEndianess;

    public Capabilities capabilities = new Capabilities();

    /**
     * Capability bits: 1 initiate phone call, 2 route guidance.
     */
    public static class Capabilities {
        /**
         * The bits combine: 3 means both capabilities and 2 means route guidance only.
         */
        public int value;
    }

    public HandshakeResponsePacket() {
        super(TYPE);
    }
}
