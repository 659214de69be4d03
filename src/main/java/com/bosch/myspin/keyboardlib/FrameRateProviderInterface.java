/*
 * Supplies the maximal frame rate; FrameProvider rejects values outside 1 to 60.
 */
package com.bosch.myspin.keyboardlib;

public interface FrameRateProviderInterface {
    int getFrameRate();
}
