/*
 * Holds the fields of the 1.1.x client init packet, type 11, which PacketV11x's client table maps
 * to this class so that reading a client packet of that type yields an instance. The nested
 * FrameFormat and PixelFormatDescriptor group the settings of the frames the client wants to
 * receive.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Client init data of the 1.1.x protocol.
 */
public class PacketClientInit extends PacketV11x {
    /**
     * Key under which PacketV11x registers this class among the packets a client sends.
     */
    public static final int TYPE = 11;

    public StringField name = new StringField();
    public IntField screenWidth = new IntField();
    public IntField screenHeight = new IntField();
    public IntField frameWidth = new IntField();
    public IntField frameHeight = new IntField();
    public int capabilities;
    public int supportedCompressions;
    public FrameFormat frameFormat = new FrameFormat();

    /**
     * Frame format of the client.
     */
    public static class FrameFormat {
        public int overrideCompression;
        public int pixelFormat;
        public int pixelEndianness;
        public PixelFormatDescriptor pixelFormatDescriptor = new PixelFormatDescriptor();
    }

    /**
     * Pixel format of the frames sent to the client.
     */
    public static class PixelFormatDescriptor {
        public int value;
    }

    /**
     * Passes TYPE to the base packet, so every instance carries type 11.
     */
    public PacketClientInit() {
        super(TYPE);
    }
}
