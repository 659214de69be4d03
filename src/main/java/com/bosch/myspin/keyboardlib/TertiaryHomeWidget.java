/*
 * Builds the base home widget with the fixed argument 2 and adds nothing else.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The third widget of the home screen's widget page; it shows the third most recently used app.
 */
public class TertiaryHomeWidget extends HomeWidget {

    public TertiaryHomeWidget() {
        super(2);
    }
}
