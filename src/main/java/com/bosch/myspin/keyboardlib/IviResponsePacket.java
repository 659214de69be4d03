/*
 * Packet type 59 carries the id of the request it answers, together with a status and a result
 * code.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Client's answer to an audio focus request.
 */
public class IviResponsePacket extends Packet2 {
    public static final int TYPE = 59;

    public IntField requestId = new IntField();
    public int status;
    public int resultCode;

    public IviResponsePacket() {
        super(TYPE);
    }
}
