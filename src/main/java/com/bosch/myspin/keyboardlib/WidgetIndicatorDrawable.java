/*
 * Draws a two by two grid of filled squares with the size and paint taken from BaseIconDrawable.
 */
package com.bosch.myspin.keyboardlib;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Indicator of the widget page: four small squares in a two by two grid.
 */
public class WidgetIndicatorDrawable extends BaseIconDrawable {

    public WidgetIndicatorDrawable(int size, int color) {
        super(size, color, true);
    }

    @Override public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // Each square is a bit less than half the size; the gap between them is a sixth.
        float gap = size / 6;
        float square = (size - gap) / 2;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                // For size 60: gap 10 and square 25, so squares start at 0 and 35 and the second
                // one ends at 60, filling the size exactly.
                float left = col * (square + gap);
                float top = row * (square + gap);
                canvas.drawRect(left, top, left + square, top + square, paint);
            }
        }
    }
}
