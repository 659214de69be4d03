/*
 * A Packet2 message of type 51 with one int status, whose codes are not defined here.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone call status of the client.
 */
public class PhoneCallStatusPacket extends Packet2 {
    public static final int TYPE = 51;

    public int status;

    public PhoneCallStatusPacket() {
        super(TYPE);
    }
}
