/*
 * Gives the ScreenType of the connected head unit through one call.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Tells the model of the connected head unit.
 */
public interface HeadUnitModel {

    ScreenType getModelType();
}
