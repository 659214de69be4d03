/*
 * Data holder for the type 11 packet on the PacketV12x base. It adds physical sizes next to the
 * pixel sizes and wraps them as IntValueV12x. The frame settings are grouped in the nested
 * FrameInfo and ColorDepth, and every nested object is created with the packet.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Client init data of the 1.2.x protocol.
 */
public class ClientInitPacketV12x extends PacketV12x {
    public static final int TYPE = 11;

    public StringField clientName = new StringField();
    public IntValueV12x screenWidth = new IntValueV12x();
    public IntValueV12x screenHeight = new IntValueV12x();
    public IntValueV12x physicalWidth = new IntValueV12x();
    public IntValueV12x physicalHeight = new IntValueV12x();
    /**
     * Raw ints with no default set here, so both start at 0 until a reader fills them.
     */
    public int capabilities;
    public int supportedCompressions;
    public FrameInfo frameInfo = new FrameInfo();
    public FocusControlInfo focusControl = new FocusControlInfo();

    /**
     * Frame format of the client.
     */
    public static class FrameInfo {
        public int overrideCompression;
        public int pixelFormat;
        public int pixelEndianness;
        public ColorDepth colorDepth = new ColorDepth();
    }

    /**
     * Color depth of the frames.
     */
    public static class ColorDepth {
        public int value;
    }

    public ClientInitPacketV12x() {
        super(TYPE);
    }
}
