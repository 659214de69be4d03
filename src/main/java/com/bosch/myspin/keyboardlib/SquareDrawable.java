/*
 * Draws a square of the base drawable's size and colour, either filled from corner to corner or as
 * an outline inset by half the stroke width so the stroke stays inside the bounds.
 */
package com.bosch.myspin.keyboardlib;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Square drawable, either filled or drawn as an outline.
 */
public class SquareDrawable extends BaseIconDrawable {

    public SquareDrawable(int size, int color, boolean fill) {
        super(size, color, fill);
    }

    @Override public void draw(Canvas canvas) {
        if (filled) {
            paint.setStyle(Paint.Style.FILL);
            // The filled square covers the full bounds from 0 to size on both axes.
            canvas.drawRect(0, 0, size, size, paint);
        } else {
            // The stroke is centred on the path, so the outline is inset by half its width.
            float inset = paint.getStrokeWidth() / 2;
            paint.setStyle(Paint.Style.STROKE);
            // Example: stroke width 4 and size 40 give a rectangle from 2 to 38, so the stroke's
            // outer edge lands on 0 and 40.
            canvas.drawRect(inset, inset, size - inset, size - inset, paint);
        }
    }
}
