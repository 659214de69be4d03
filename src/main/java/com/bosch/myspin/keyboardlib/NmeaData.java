package com.bosch.myspin.keyboardlib;

/**
 * Parsed NMEA data.
 */
public class NmeaData {

    // data with getters
    private double latitude;
    /**
     * Latitude and longitude have no known flag. They stay 0.0 when the sentence omits them, and
     * south and west are negative.
     */
    private double longitude;
    private double altitude;
    /**
     * Each known flag is set only by its setter and never cleared. NmeaParser.parse never calls
     * setSpeed or setCourse, so speed and course stay unknown in its results.
     */
    private boolean altitudeKnown;
    private double speed;
    private boolean speedKnown;
    private double course;
    private boolean courseKnown;

    // internal data which is only set
    private String time = "";
    private String latitudeDirection = "";
    private String longitudeDirection = "";
    /**
     * -1 marks a count or quality the parser did not set.
     */
    private int fixQuality = -1;
    private int satelliteCount = -1;
    /**
     * hdop, geoidSeparation and dgpsAge default to 0.0 with no flag, so a missing value and a real
     * 0 look the same.
     */
    private double hdop;
    private String altitudeUnit = "";
    private String sourceId = "";
    /**
     * getMode returns "" for NmeaParser results, because parse never calls setMode.
     */
    private String mode = "";
    private double magneticVariation;
    private String magneticVariationDirection = "";

    // internal data which is set by the parser
    private double geoidSeparation;
    private String geoidUnit = "";
    private double dgpsAge;
    private String stationId = "";

    /**
     * Creates an empty data object to hold the parsed data.
     */
    public NmeaData() {
    }

    /**
     * Returns the measured altitude as it was given to us.
     *
     * @return the altitude.
     */
    public double getAltitude() {
        return altitude;
    }

    /**
     * Checks if the altitude value was set.
     *
     * @return true if the altitude was set, or false otherwise.
     */
    public boolean isAltitudeKnown() {
        return altitudeKnown;
    }

    /**
     * Sets the altitude.
     *
     * @param altitude
     *         the altitude to be set
     */
    protected void setAltitude(double altitude) {
        // The flag is set together with the value, so isAltitudeKnown is true only after this
        // call.
        this.altitudeKnown = true;
        this.altitude = altitude;
    }

    /**
     * Returns the timestamp of the measurement.
     *
     * @return the timestamp of the measurement
     */
    public String getTime() {
        return time;
    }

    /**
     * Sets the timestamp of the measurement.
     *
     * @param time
     *         the time of the measurement.
     */
    protected void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns the measured latitude.
     *
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Sets the latitude.
     *
     * @param latitude
     *         the latitude
     */
    protected void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Returns the measured longitude.
     *
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Sets the longitude.
     *
     * @param longitude
     *         the longitude
     */
    protected void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns the latitude direction of the measurement.
     *
     * @return the latitude direction (N or S).
     */
    public String getLatitudeDirection() {
        return latitudeDirection;
    }

    /**
     * Sets the latitude direction of the measurement.
     *
     * @param latitudeDirection
     *         either N or S
     */
    protected void setLatitudeDirection(String latitudeDirection) {
        this.latitudeDirection = latitudeDirection;
    }

    /**
     * Returns the longitude direction of the measurement.
     *
     * @return the longitude direction (E or W)
     */
    public String getLongitudeDirection() {
        return longitudeDirection;
    }

    /**
     * Sets the longitude direction of the measurement.
     *
     * @param longitudeDirection
     *         either E or W
     */
    protected void setLongitudeDirection(String longitudeDirection) {
        this.longitudeDirection = longitudeDirection;
    }

    /**
     * Sets the fixing quality.
     *
     * @param fixQuality
     *         the fix quality.
     */
    protected void setFixQuality(int fixQuality) {
        this.fixQuality = fixQuality;
    }

    /**
     * Sets the amount of visible satellites.
     *
     * @param satelliteCount
     *         the count of the satellite
     */
    protected void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    /**
     * Sets the horizontal dilution of precision.
     *
     * @param hdop
     *         the dilution of precision.
     */
    protected void setHdop(double hdop) {
        this.hdop = hdop;
    }

    /**
     * Sets the altitude unit.
     *
     * @param altitudeUnit
     *         the unit of the altitude.
     */
    protected void setAltitudeUnit(String altitudeUnit) {
        this.altitudeUnit = altitudeUnit;
    }

    /**
     * Sets the ID of the source.
     *
     * @param sourceId
     *         the ID of the source.
     */
    protected void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Returns the speed.
     *
     * @return the speed
     */
    public double getSpeed() {
        return speed;
    }

    /**
     * Checks if the speed is known.
     *
     * @return true if the speed is is known
     */
    public boolean isSpeedKnown() {
        return speedKnown;
    }

    /**
     * Sets the speed.
     *
     * @param speed
     *         the speed
     */
    protected void setSpeed(double speed) {
        this.speedKnown = true;
        this.speed = speed;
    }

    /**
     * Returns the course.
     *
     * @return the course
     */
    public double getCourse() {
        return course;
    }

    /**
     * Checks if the course is known or not.
     *
     * @return true if the course is known
     */
    public boolean isCourseKnown() {
        return courseKnown;
    }

    /**
     * Sets the course.
     *
     * @param course
     *         the course
     */
    protected void setCourse(double course) {
        this.courseKnown = true;
        this.course = course;
    }

    /**
     * Returns the mode.
     *
     * @return the mode
     */
    public String getMode() {
        return mode;
    }

    /**
     * Sets the mode.
     *
     * @param mode
     *         the mode
     */
    protected void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Sets the magnetic variation.
     *
     * @param magneticVariation
     *         the magnetic variation
     */
    protected void setMagneticVariation(double magneticVariation) {
        this.magneticVariation = magneticVariation;
    }

    /**
     * Sets the magnetic variation direction.
     *
     * @param magneticVariationDirection
     *         the direction
     */
    protected void setMagneticVariationDirection(String magneticVariationDirection) {
        this.magneticVariationDirection = magneticVariationDirection;
    }

    /**
     * Sets the age of the differential GPS data.
     *
     * @param dgpsAge
     *         the age of the DGPS data
     */
    protected void setDgpsAge(double dgpsAge) {
        this.dgpsAge = dgpsAge;
    }

    /**
     * Sets the differential GPS station ID.
     *
     * @param stationId
     *         the ID of the station
     */
    protected void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * Sets the geoid separation.
     *
     * @param geoidSeparation
     *         the geoid separation
     */
    protected void setGeoidSeparation(double geoidSeparation) {
        this.geoidSeparation = geoidSeparation;
    }

    /**
     * Sets the unit of the geoid.
     *
     * @param geoidUnit
     *         the unit
     */
    protected void setGeoidUnit(String geoidUnit) {
        this.geoidUnit = geoidUnit;
    }

    /**
     * Parses the NMEA latitude value.
     *
     * @param latitudeStringValue
     *         the NMEA latitude value
     * @param latitudeDirection
     *         the NMEA latitude direction
     *
     * @return the parsed latitude
     */
    public static double parseLatitude(String latitudeStringValue, String latitudeDirection) {
        // The first two characters are degrees and the rest is decimal minutes: "4807.038" gives
        // 48 + 7.038 / 60 = 48.1173. Input shorter than 2 characters throws
        // StringIndexOutOfBoundsException. "48" alone leaves empty minutes and throws
        // NumberFormatException.
        String degrees = latitudeStringValue.substring(0, 2);
        String minutes = latitudeStringValue.substring(2);

        double result = Double.parseDouble(degrees) + Double.parseDouble(minutes) / 60.0;

        // The comparison is case-sensitive, so any direction other than "N", including an empty
        // one, makes the result negative.
        if (latitudeDirection.equals("N")) {
            return result;
        }
        else {
            return result * -1.0;
        }
    }

    /**
     * Parses the NMEA longitude value.
     *
     * @param longitudeStringValue
     *         the NMEA longitude value
     * @param longitudeDirection
     *         the NMEA longitude direction
     *
     * @return the parsed longitude
     */
    public static double parseLongitude(String longitudeStringValue, String longitudeDirection) {
        // Three degree characters here: "01131.000" gives 11 + 31 / 60 = 11.5167. Any direction
        // other than "E" makes the result negative.
        String degrees = longitudeStringValue.substring(0, 3);
        String minutes = longitudeStringValue.substring(3);

        // This is computed in float, so the result carries about 7 significant digits before
        // widening to double, fewer than parseLatitude.
        float result = Float.parseFloat(degrees) + Float.parseFloat(minutes) / 60.0f;

        if (longitudeDirection.equals("E")) {
            return result;
        }
        else {
            return result * -1.0f;
        }
    }

}
