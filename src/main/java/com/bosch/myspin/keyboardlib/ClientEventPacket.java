/*
 * Data holder for the packet of type 71. The package id, request type and name are wrapped field
 * objects, while the nested IconInfo keeps the return code, width and height as raw ints.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Icon request of the client for a whitelisted app.
 */
public class ClientEventPacket extends Packet2 {
    public static final int TYPE = 71;

    public IntField packageId = new IntField();
    public IntField requestType = new IntField();
    public StringField name = new StringField();
    public IconInfo iconInfo = new IconInfo();

    /**
     * Icon size asked for.
     */
    public static class IconInfo {
        public int returnCode;
        public int width;
        public int height;
    }

    public ClientEventPacket() {
        super(TYPE);
    }
}
