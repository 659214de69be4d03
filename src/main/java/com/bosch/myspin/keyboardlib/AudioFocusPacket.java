/*
 * Packet of type 44 holding a length field, a request id, a request type and a timeout; the field
 * objects are created together with the packet.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Audio focus request of the phone.
 */
public class AudioFocusPacket extends Packet2 {
    public static final int TYPE = 44;

    public LengthField length = new LengthField();
    public IntField requestId = new IntField();
    public int requestType;
    public int timeout;

    public AudioFocusPacket() {
        super(TYPE);
    }
}
