/*
 * Draws a fixed-size white outlined circle with an optional centred white message, and fades
 * itself in or out. The constructor turns density-independent sizes into pixels once. The setters
 * only change fields and invalidate, so onDraw reads the latest message and flag on the next
 * frame.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;

/**
 * The circle in the middle of the locked keyboard screen, with the message that tells the user to
 * swipe the {@link SwipeableOverlay} away.
 */
class SwipeableCircularView extends View {

    private static final int FADE_DURATION = 1500;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The diameter of the circle in pixels.
     */
    private final int size;

    private String message;
    private boolean contentShown = true;

    SwipeableCircularView(Context context) {
        super(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 200 dp in pixels, truncated, e.g. 400 at a density of 2; it is used as both width and
        // height.
        size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, metrics);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics));
        circlePaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics));
    }

    /**
     * Configures the view. The logo and label of the configuration are shown by the overlay itself.
     *
     * @param configuration the {@code ConnectedScreenConfiguration} of the overlay
     * @param message       the message shown inside the circle
     * @param typeface      the typeface of the message
     */
    void configure(ConnectedScreenConfiguration configuration, String message, Typeface typeface) {
        // The typeface reaches the paint before setMessage invalidates, so the redraw already uses
        // it.
        textPaint.setTypeface(typeface);
        setMessage(message);
    }

    void setMessage(String message) {
        this.message = message;
        invalidate();
    }

    /**
     * Shows the message inside the circle.
     */
    void showContent() {
        contentShown = true;
        invalidate();
    }

    /**
     * Hides the message; the circle stays.
     */
    void hideContent() {
        contentShown = false;
        invalidate();
    }

    void fadeIn() {
        startFade(0.0f, 1.0f);
    }

    void fadeOut() {
        startFade(1.0f, 0.0f);
    }

    private void startFade(float from, float to) {
        AlphaAnimation anim = new AlphaAnimation(from, to);
        anim.setDuration(FADE_DURATION);
        // Fill-after keeps the end alpha, so a fade-out leaves the view transparent but still laid
        // out; starting a new fade replaces the running one.
        anim.setFillAfter(true);
        startAnimation(anim);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored: the view always asks for a square of the diameter.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = size / 2f;
        // The radius loses the full stroke width even though the stroke is centred on the path, so
        // the edge stays inside the view: at 400 px with a 4 px stroke the radius is 196.
        canvas.drawCircle(center, center, center - circlePaint.getStrokeWidth(), circlePaint);
        // With an ascent of -14 and a descent of 4, the baseline computed below lies 5 px under
        // the centre.
        if (contentShown && message != null) {
            // The baseline is moved down by half the text height so the text is centred vertically.
            float baseline = center - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(message, center, baseline, textPaint);
        }
    }
}
