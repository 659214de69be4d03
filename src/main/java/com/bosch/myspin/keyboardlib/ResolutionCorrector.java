package com.bosch.myspin.keyboardlib;

import android.graphics.Point;

/**
 * Tests the {@link ScreenType} against hardcoded values of {0, 0} resolution;
 * such values are replaced with fixed values for the specific screen type.
 */
public class ResolutionCorrector {

    /**
     * Checks width and height parameters against ScreenType value.
     * Substitutes zeros or wrong values with fixed values.
     *
     * @param st The ScreenType
     * @param width Default width value as received from HU.
     * @param height Default height value as received from HU.
     * @return The new Point containing corrected width and height values.
     */
    public static Point correctResolution(ScreenType st, int width, int height) {

        /*
         * NLI may also report a wrong resolution of 43x27.
         */
        switch (st) {
            // Switching on a null ScreenType throws NullPointerException. Only an exact (0, 0) is
            // replaced, so (0, 81) passes through unchanged.
            case PCV:
                if (width == 0 && height == 0) {
                    // PCV: (0, 0) becomes (127, 81).
                    width = 127;
                    height = 81;
                }
                break;
            case NLI:
                // && binds tighter than ||, so each pair is tested whole. For NLI, (0, 0) or (43,
                // 27) becomes (144, 93).
                if (width == 0 && height == 0 || width == 43 && height == 27) {
                    width = 144;
                    height = 93;
                }
            default:
                break;
        }

        // Other screen types keep the received values.
        return new Point(width, height);
    }
}
