/*
 * Data holder for the type 69 packet; language is a raw byte array that starts null.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Client settings: its language code.
 */
public class ClientSettingsPacket extends Packet2 {
    public static final int TYPE = 69;

    public byte[] language;

    public ClientSettingsPacket() {
        super(TYPE);
    }
}
