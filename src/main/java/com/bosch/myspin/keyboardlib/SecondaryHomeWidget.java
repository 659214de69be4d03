/*
 * A HomeWidget built with 1, which stands for the second slot of the widget page.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The second widget of the home screen's widget page; it shows the second most recently used app.
 */
public class SecondaryHomeWidget extends HomeWidget {

    public SecondaryHomeWidget() {
        super(1);
    }
}
