/*
 * PacketV11x with the phone's server type, name, supported types, capabilities and platform. The
 * constructor passes TYPE. values starts empty, and nothing here keeps count equal to its length.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone init data of the 1.1.x protocol.
 */
public class ServerInitV11x extends PacketV11x {
    public static final int TYPE = 12;

    public int serverType;
    public StringField serverName = new StringField();
    public SupportedTypes supportedTypes = new SupportedTypes();
    public int capabilities;
    public StringField platform = new StringField();

    /**
     * Supported server types with their count.
     */
    public static class SupportedTypes {
        public IntValueV11x count = new IntValueV11x();
        public int[] values = new int[0];
    }

    public ServerInitV11x() {
        super(TYPE);
    }
}
