/*
 * Checks that the version code joins major, minor and patch as decimal digits: 1, 2, 0 gives 120,
 * and 2, 10, 0 gives 2100.
 */
package com.bosch.myspin.keyboardlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules of the negotiated head-unit protocol version.
 */
public class ProtocolVersionTest {

    @Test
    public void versionCodeConcatenatesParts() {
        assertEquals(120, new ClientProtocolVersion(1, 2, 0).getVersionCode());
        assertEquals(2100, new ClientProtocolVersion(2, 10, 0).getVersionCode());
    }
}
