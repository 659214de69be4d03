package com.bosch.myspin.keyboardlib;

import java.text.ParseException;

/**
 * This class provides validation and parsing of NMEA data.
 */
public final class NmeaParser {

    private static volatile NmeaParser instance;

    /**
     * The constructor is marked as private in order to support the singleton pattern.
     */
    private NmeaParser() {
    }

    /**
     * Returns the singleton instance.
     *
     * @return the instance
     */
    public static NmeaParser getInstance() {
        // This is not synchronized, so concurrent first calls may each create an instance. The
        // class holds no state.
        if (instance == null) {
            instance = new NmeaParser();
        }
        return instance;
    }

    /**
     * Validates and parses an NMEA sentence. Creates the {@link NmeaData} object, which contains different values. Some
     * of them were already parsed and can be used without any additional processing. For example
     * {@link NmeaData#getLatitude()} and {@link NmeaData#getLongitude()}.
     *
     * @param nmeaSentence
     *         the NMEA string
     *
     * @return the {@link NmeaData} object
     *
     * @throws ParseException
     *         if the given {@code nmeaSentence} is not valid
     */
    public NmeaData parse(String nmeaSentence) throws ParseException {

        // isValid guarantees at least 15 fields, so indices 1 to 14 exist. Field 0 and the
        // checksum after '*' are never checked.
        if (!isValid(nmeaSentence)) {
            throw new ParseException("failed to parse NMEA: " + nmeaSentence, -1);
        }

        NmeaData nmeaData = new NmeaData();

        // cut out checksum, we dont need it
        String[] fields = nmeaSentence.split("\\*")[0].split(",", -1);

        // split data to get different values
        nmeaData.setTime(fields[1]);
        String latitudeStringValue = fields[2];
        nmeaData.setLatitudeDirection(fields[3]);

        /*
         * if the latitude and direction are not empty strings the latitude is parsed as double and set to the
         * NmeaData object
         */
        if (!fields[2].equals("") && !fields[3].equals("")) {
            // isValid already rejects an empty latitude, so only an empty direction skips this.
            nmeaData.setLatitude(NmeaData.parseLatitude(latitudeStringValue, nmeaData.getLatitudeDirection()));
        }

        String longitudeStringValue = fields[4];
        nmeaData.setLongitudeDirection(fields[5]);

        /*
         * if the longitude and direction are not empty strings the longitude is parsed as double and set to the
         * NmeaData object
         */
        if (!fields[4].equals("") && !fields[5].equals("")) {
            nmeaData.setLongitude(NmeaData.parseLongitude(longitudeStringValue, nmeaData.getLongitudeDirection()));
        }

        // set other values
        if (!fields[6].equals("")) {
            // A non-numeric value here or below throws NumberFormatException, not ParseException.
            nmeaData.setFixQuality(Integer.parseInt(fields[6]));
        }

        if (!fields[7].equals("")) {
            nmeaData.setSatelliteCount(Integer.parseInt(fields[7]));
        }

        if (!fields[8].equals("")) {
            nmeaData.setHdop(Double.parseDouble(fields[8]));
        }

        if (!fields[9].equals("") && !fields[10].equals("")) {
            // Altitude is set, and marked known, only when the value and the unit are both
            // present.
            nmeaData.setAltitude(Double.parseDouble(fields[9]));
            nmeaData.setAltitudeUnit(fields[10]);
        }

        if (!fields[11].equals("") && !fields[12].equals("")) {
            nmeaData.setGeoidSeparation(Double.parseDouble(fields[11]));
            nmeaData.setGeoidUnit(fields[12]);
        }

        if (!fields[13].equals("")) {
            nmeaData.setDgpsAge(Double.parseDouble(fields[13]));
        }

        nmeaData.setStationId(fields[14]);
        return nmeaData;
    }

    /**
     * Validates the NMEA sentence.
     *
     * @param nmeaSentence
     *         the NMEA sentence
     *
     * @return true if the given NMEA sentence is valid, false if not
     */
    public boolean isValid(String nmeaSentence) {

        // The limit of -1 in the split keeps trailing empty fields, so a sentence ending in empty
        // fields still counts 15.
        if (nmeaSentence == null || nmeaSentence.isEmpty()) {
            return false;
        }

        // cut out checksum, we don't need it
        String[] fields = nmeaSentence.split("\\*")[0].split(",", -1);

        // valid nmea string should have 15 fields
        if (fields.length < 15) {
            return false;
        }

        // Fix quality "0" is rejected, while an empty fix quality passes.
        if (fields[6].equals("0")) {
            return false;
        }

        // The integer part must be exactly 4 characters for latitude and 5 for longitude, matching
        // the 2 and 3 degree digits the parse methods split off. An empty latitude or longitude
        // fails here.
        if (fields[2].split("\\.")[0].length() != 4 || fields[4].split("\\.")[0].length() != 5) {
            return false;
        }

        return true;
    }

}
