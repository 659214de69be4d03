/*
 * Draws a circle of the base size, either filled or as a ring. It is rendered once into a cached
 * bitmap on the first draw(), and later calls only copy that bitmap to the canvas origin.
 */
package com.bosch.myspin.keyboardlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Circle drawable, either filled or drawn as a ring.
 */
public class CircleDrawable extends BaseIconDrawable {

    private Bitmap circleBitmap;

    public CircleDrawable(int size, int color, boolean fill) {
        super(size, color, fill);
    }


    @Override public void draw(Canvas canvas) {
        // Because the bitmap is built only once, paint changes made after the first draw are not
        // picked up.
        if (circleBitmap == null) {
            circleBitmap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(circleBitmap);
            c.drawCircle(size / 2, size / 2, size / 2, paint);
            if (!filled) {
                float strokeWidth = paint.getStrokeWidth();
                // For size 48 with stroke 8, the inner diameter is 48 - 16 = 32, so the cleared
                // disk has radius 16.
                float transparentStrokeSize = size - 2 * strokeWidth;

                Paint transparentPaint = new Paint();
                transparentPaint.setColor(Color.TRANSPARENT);
                // With DST_IN, the destination keeps its colour scaled by the source alpha. A
                // transparent source has alpha 0, so the inner disk is erased and only an outer
                // ring as wide as the stroke remains.
                transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                c.drawCircle(size/2, size/2, transparentStrokeSize/2, transparentPaint);
            }
        }
        canvas.drawBitmap(circleBitmap, 0, 0, null);
    }
}
