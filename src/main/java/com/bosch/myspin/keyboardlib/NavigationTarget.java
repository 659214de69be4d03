/*
 * Mutable holder for the parts of a street address, each a nullable string that is set and read on
 * its own; nothing is validated or derived.
 */
package com.bosch.myspin.keyboardlib;

/**
 * An address to navigate to with the navigation of the head unit.
 */
public class NavigationTarget {
    private String country;
    private String region;
    private String city;
    private String postcode;
    private String street;
    private String crossStreet;
    private String houseNumber;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Returns the value stored by setPostcode; the getter and the setter use different names for
     * the same field.
     */
    public String getZipCode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    /** The name of the place: the cross street that marks it. */
    public String getName() {
        return crossStreet;
    }

    public void setCrossStreet(String crossStreet) {
        this.crossStreet = crossStreet;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    @Override
    public String toString() {
        // Nulls print as the word null, so a fresh instance gives NavigationTarget{null, null,
        // null null, null null, null}; postcode comes before city, and crossStreet comes last.
        return "NavigationTarget{" + country + ", " + region + ", " + postcode + " " + city + ", " + street
                + " " + houseNumber + ", " + crossStreet + "}";
    }
}
