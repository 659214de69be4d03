/*
 * Phone packet of type 46 whose fields travel in name order: coordinates, description,
 * destination, then navigationType as one 4-byte int.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Navigation request: type 1 coordinates, 2 address; with a description.
 */
public class NavigationPacket extends Packet2 {
    public static final int TYPE = 46;

    public StringField description = new StringField();
    public int navigationType;
    public CoordinatesField coordinates = new CoordinatesField();
    public DestinationField destination = new DestinationField();

    public NavigationPacket() {
        super(TYPE);
    }
}
