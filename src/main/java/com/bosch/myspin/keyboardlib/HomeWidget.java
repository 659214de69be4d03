/*
 * Base for home page widgets that fixes each widget's position at construction, while subclasses
 * supply the content.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A widget of the home screen's widget page. Each widget has a position on the page and shows
 * the recently used app of the same rank: position 0 shows the most recent app.
 */
public abstract class HomeWidget {

    /**
     * Immutable; e.g. position 2 shows the third most recent app.
     */
    private final int position;

    protected HomeWidget(int position) {
        this.position = position;
    }

    /**
     * Returns the position of the widget on the widget page, 0 being the first.
     */
    public int getPosition() {
        return position;
    }
}
