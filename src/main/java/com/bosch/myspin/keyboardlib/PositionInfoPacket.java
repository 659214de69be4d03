/*
 * A Packet2 message of type 37 whose single string field carries the NMEA text.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Vehicle position as an NMEA sentence.
 */
public class PositionInfoPacket extends Packet2 {
    public static final int TYPE = 37;

    public StringField nmea = new StringField();

    public PositionInfoPacket() {
        super(TYPE);
    }
}
