/*
 * Holds one phone system information record as public fields of a packet of type 40; type and
 * infoFlag.value select what the payload bytes mean, and length sits beside them.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Phone system information: type 1 flag 1 Bluetooth information (a string), type 2 flag 4 UTC
 * time and flag 6 local time (milliseconds).
 */
public class SystemInfoPacket extends Packet2 {
    public static final int TYPE = 40;

    public int type;
    public InfoFlag infoFlag = new InfoFlag();
    public byte[] payload;
    public LengthField length = new LengthField();

    /**
     * Kind of the information.
     */
    public static class InfoFlag {
        public int value;
    }

    public SystemInfoPacket() {
        super(TYPE);
    }
}
