/*
 * Feeds one GGA sentence, and copies of it with single fields replaced, through the shared parser
 * instance. The tests check the decoded position, the signs for each hemisphere, the rejection of
 * a sentence without a fix and the validity check.
 */
package com.bosch.myspin.keyboardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;

import org.junit.Test;

/**
 * Rules the vehicle data path rests on: NMEA position sentences from the head unit.
 */
public class VehicleDataRulesTest {

    private static final String GGA =
            "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";

    @Test
    public void parsesPositionOfValidSentence() throws ParseException {
        NmeaData data = NmeaParser.getInstance().parse(GGA);
        // Latitude 4807.038 is degrees and minutes: 48 + 7.038 / 60 = 48.1173. Longitude 01131.000
        // gives 11 + 31 / 60 = 11.5167.
        assertEquals(48.1173, data.getLatitude(), 1e-4);
        assertEquals(11.5167, data.getLongitude(), 1e-4);
        assertEquals(545.4, data.getAltitude(), 1e-9);
        assertTrue(data.isAltitudeKnown());
    }

    @Test
    public void southAndWestAreNegative() throws ParseException {
        NmeaData data = NmeaParser.getInstance().parse(GGA.replace(",N,", ",S,").replace(",E,", ",W,"));
        assertEquals(-48.1173, data.getLatitude(), 1e-4);
        assertEquals(-11.5167, data.getLongitude(), 1e-4);
    }

    @Test(expected = ParseException.class)
    public void rejectsSentenceWithoutFix() throws ParseException {
        // A fix quality of 0 in the seventh field makes parse throw instead of returning data.
        NmeaParser.getInstance().parse(GGA.replace(",E,1,", ",E,0,"));
    }

    @Test
    public void rejectsShortOrMalformedSentences() {
        NmeaParser parser = NmeaParser.getInstance();
        assertFalse(parser.isValid(null));
        assertFalse(parser.isValid("$GPGGA,123519,4807.038,N"));
        // Moving the decimal point breaks the ddmm.mmm layout of the latitude, and isValid rejects
        // it.
        assertFalse(parser.isValid(GGA.replace("4807.038", "48.07038")));
        assertTrue(parser.isValid(GGA));
    }
}
