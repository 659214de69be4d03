/*
 * A HomeWidget that passes 0 to the base constructor and adds nothing else.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The first widget of the home screen's widget page; it shows the most recently used app.
 */
public class PrimaryHomeWidget extends HomeWidget {

    public PrimaryHomeWidget() {
        super(0);
    }
}
