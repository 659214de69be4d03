/*
 * Draws a plus sign from two full-length lines crossing at the centre, each as thick as the base
 * paint's stroke.
 */
package com.bosch.myspin.keyboardlib;

import android.graphics.Canvas;

/**
 * Cross (plus sign) drawable.
 */
public class CrossDrawable extends BaseIconDrawable {

    public CrossDrawable(int size, int color) {
        super(size, color, true);
    }

    @Override public void draw(Canvas canvas) {
        canvas.drawLine(0, size / 2, size, size / 2, paint);
        canvas.drawLine(size / 2, 0, size / 2, size, paint);
    }
}
