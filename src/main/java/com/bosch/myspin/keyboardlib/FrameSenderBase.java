/*
 * A type 28 packet of the 1.1.x protocol whose body holds a frame count and the frames, starting
 * with zero frames.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Frames of the 1.1.x protocol.
 */
public class FrameSenderBase extends PacketV11x {
    public static final int TYPE = 28;

    public Body body = new Body();

    /**
     * The frames with their count.
     */
    public static class Body {
        public IntField count = new IntField();
        public FrameData[] frames = new FrameData[0];
    }

    public FrameSenderBase() {
        super(TYPE);
    }
}
