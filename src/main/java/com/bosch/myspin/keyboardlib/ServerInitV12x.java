/*
 * PacketV12x with the same fields as the 1.1.x variant, but with an IntValueV12x count and TYPE
 * 11. values starts empty, and nothing here keeps count equal to its length.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone init data of the 1.2.x protocol; has the same type as the client init.
 */
public class ServerInitV12x extends PacketV12x {
    public static final int TYPE = 11;

    public int serverType;
    public StringField serverName = new StringField();
    public SupportedTypes supportedTypes = new SupportedTypes();
    public int capabilities;
    public StringField platform = new StringField();

    /**
     * Supported server types with their count.
     */
    public static class SupportedTypes {
        public IntValueV12x count = new IntValueV12x();
        public int[] values = new int[0];
    }

    public ServerInitV12x() {
        super(TYPE);
    }
}
