/*
 * Data holder for the type 11 packet on the Packet2 base. Name and screen values use StringField
 * and IntField wrappers, and the frame settings are grouped in the nested FrameFormat and
 * ColorSpace. All nested objects are created with the packet, so none of them starts null.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Client init data of the 2.0.x protocol.
 */
public class ClientInitPacket extends Packet2 {
    public static final int TYPE = 11;

    public StringField name = new StringField();
    public IntField screenWidth = new IntField();
    public IntField screenHeight = new IntField();
    public IntField screenDensity = new IntField();
    public IntField displayType = new IntField();
    /**
     * capabilities and supportedCompressions are plain ints that nothing here sets, so they start
     * at 0.
     */
    public int capabilities;
    public int supportedCompressions;
    public FrameFormat frameFormat = new FrameFormat();
    public KeyCodeInfo keyCodes = new KeyCodeInfo();

    /**
     * Frame format of the client; the override compression wins over the supported ones.
     */
    public static class FrameFormat {
        public int overrideCompression;
        public int pixelFormat;
        public int pixelEndianness;
        public ColorSpace colorSpace = new ColorSpace();
    }

    /**
     * Color space of the frames.
     */
    public static class ColorSpace {
        public int value;
    }

    public ClientInitPacket() {
        super(TYPE);
    }
}
