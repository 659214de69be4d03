/*
 * Draws a horizontal line across the middle third of its bounds, with a small upward chevron at
 * its center, and fades while pressed. The path is rebuilt from the current bounds on every draw.
 * State changes go through onStateChange into the paint's alpha.
 */
package com.bosch.myspin.virtualapps.common.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class ArrowDrawable extends Drawable {

    private Paint paint;
    private float inset;

    public ArrowDrawable(int color, float strokeWidth, float inset) {
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        this.inset = inset;
    }

    @Override
    public void draw(Canvas canvas) {
        // calculate the variable parts
        float h = getBounds().height();
        // Worked example: bounds 300 wide with inset 10 give w=100, sw=20 and sd=40. The line runs
        // from x=100 to 140, peaks 10 higher at 150, drops back at 160 and ends at 200, so the
        // segments span exactly w.
        float w = getBounds().width() / 3f;
        float sw = inset * 2f;
        float sd = (w - sw) / 2f;

        Path p = new Path();

        // begin at one third of the width and draw the arrow
        p.moveTo(w, h / 2f + inset / 2f);
        p.rLineTo(sd, 0);
        p.rLineTo(sw / 2f, -inset);
        p.rLineTo(sw / 2f, +inset);
        p.rLineTo(sd, 0);
        canvas.drawPath(p, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // No color filter.
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        mutate();
        if (pressed) {
            // 76 of 255 is roughly 30% opacity while pressed; the alpha goes back to full as soon
            // as pressed leaves the state set.
            setAlpha(76);
        } else {
            setAlpha(255);
        }
        invalidateSelf();
        return super.onStateChange(state);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Returning true makes hosting views pass their state to this drawable, so onStateChange
        // sees pressed.
        return true;
    }
}
