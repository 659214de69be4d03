/*
 * Hands parsing to the NmeaParser singleton and copies its values into a new Location; a parse
 * failure propagates as ParseException.
 */
package com.bosch.myspin.keyboardlib;

import android.location.Location;

import java.text.ParseException;

/**
 * Turns an NMEA sentence of the head unit into a {@link Location}.
 */
public final class NmeaLocationParser {

    private NmeaLocationParser() {
    }

    /**
     * @throws ParseException if the sentence is not valid NMEA
     */
    public static Location parse(String nmeaSentence) throws ParseException {
        NmeaData data = NmeaParser.getInstance().parse(nmeaSentence);
        Location location = new Location("mySPIN");
        // The time is the phone's clock at parsing, not a time taken from the sentence.
        location.setTime(System.currentTimeMillis());
        location.setLatitude(data.getLatitude());
        location.setLongitude(data.getLongitude());
        // Optional values are set only when known, so Location's has-flags stay false for missing
        // ones.
        if (data.isAltitudeKnown()) {
            location.setAltitude(data.getAltitude());
        }
        if (data.isSpeedKnown()) {
            location.setSpeed((float) data.getSpeed());
        }
        if (data.isCourseKnown()) {
            location.setBearing((float) data.getCourse());
        }
        return location;
    }
}
