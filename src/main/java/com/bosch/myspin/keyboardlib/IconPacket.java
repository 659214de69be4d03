/*
 * A type 76 packet carrying compressed icon bytes with their size, the compression format, the app
 * identifier and the icon type.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Icon of a whitelisted app.
 */
public class IconPacket extends Packet2 {
    public static final int TYPE = 76;

    /**
     * Null until assigned.
     */
    public byte[] data;
    public IntField dataSize = new IntField();
    public int format;
    public StringField identifier = new StringField();
    public IntField iconType = new IntField();

    public IconPacket() {
        super(TYPE);
    }
}
