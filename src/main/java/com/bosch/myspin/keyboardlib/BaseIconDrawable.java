/*
 * Base for square icon drawables whose subclasses supply draw(). The constructor sets up one
 * anti-aliased Paint in the given colour, and both intrinsic dimensions report the given size.
 */
package com.bosch.myspin.keyboardlib;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Base class for simple square icon drawables.
 */
public abstract class BaseIconDrawable extends Drawable {
    protected Paint paint;
    protected final float size;
    protected boolean filled;

    public BaseIconDrawable(int size, int color, boolean filled) {
        this.size = size;
        paint = new Paint();
        paint.setColor(color);

        // The stroke is a sixth of the size, computed in float: size 48 gives 8, and size 50 gives
        // about 8.33.
        paint.setStrokeWidth(this.size /6 );
        paint.setAntiAlias(true);

        this.filled = filled;
    }

    @Override public void setAlpha(int alpha) {

    }

    @Override public void setColorFilter(ColorFilter cf) {

    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public int getIntrinsicHeight() {
        return (int) size;
    }

    @Override public int getIntrinsicWidth() {
        return (int) size;
    }
}
