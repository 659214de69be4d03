/*
 * A Packet2 message of type 52; its two string fields hold the number to dial and the caller's
 * name.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Asks the client to call a number.
 */
public class PhoneCallPacket extends Packet2 {
    public static final int TYPE = 52;

    public StringField phoneNumber = new StringField();
    public StringField callerName = new StringField();

    public PhoneCallPacket() {
        super(TYPE);
    }
}
