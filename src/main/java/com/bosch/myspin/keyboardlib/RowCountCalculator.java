/*
 * Turns the head unit's client data into a row count between 1 and MAX_ROWS. A missing bundle or a
 * two-wheeler always gives one row. Otherwise the screen height is divided by ROW_HEIGHT and
 * clamped.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

/**
 * Calculates how many rows of app icons fit on the screen of the head unit.
 */
public class RowCountCalculator {

    /** Height in pixels a row of app icons needs. */
    private static final int ROW_HEIGHT = 160;
    /**
     * Upper bound of the result, however tall the screen.
     */
    private static final int MAX_ROWS = 3;

    /**
     * @param clientData the client data of the head unit, or null
     * @return the row count, at least 1
     */
    public int calculateRowCount(Bundle clientData) {
        if (clientData == null || clientData.getBoolean("com.bosch.myspin.clientdata.KEY_IS_TWO_WHEELER", false)) {
            return 1;
        }
        int height = clientData.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT", 0);
        // Integer division rounds down. Height 480 gives 3 rows, 1000 gives 6 capped to 3, 100
        // gives 0 raised to 1, and a missing height reads as 0 and gives 1.
        return Math.max(1, Math.min(MAX_ROWS, height / ROW_HEIGHT));
    }
}
