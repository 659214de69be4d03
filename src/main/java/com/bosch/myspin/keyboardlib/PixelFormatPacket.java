/*
 * A Packet2 message of type 21 holding one pixel format code from the table in PixelFormatUtil.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Pixel format asked for by the client; answered by {@link IgnoredStateAPacket}.
 */
public class PixelFormatPacket extends Packet2 {
    public static final int TYPE = 21;

    public int pixelFormat;

    public PixelFormatPacket() {
        super(TYPE);
    }
}
