/*
 * A client text packet with a message type and a StringField text, identified by packet TYPE.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A text from the client: message type 1 Bluetooth address, 2 to 7 version strings.
 */
public class CustomMessagePacket extends Packet {
    /**
     * Passed to the Packet constructor, so every instance carries this packet type.
     */
    public static final int TYPE = 43;

    public int messageType;
    public StringField message = new StringField();

    public CustomMessagePacket() {
        super(TYPE);
    }
}
