/*
 * Draws a horizontal progress bar of configurable height along the bottom edge of the view. A
 * full-width track is drawn first, then a fill whose width is the progress fraction of the view
 * width. Bar height and both colors come from styled attributes with fallbacks, and setProgress
 * stores the fraction and schedules a redraw.
 */
package com.bosch.myspin.virtualapps.music.ui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.myspin.keyboardlib.AppResources;

/**
 * {@link View} which draws a simple progress bar.
 */
public class ProgressView extends View {
    private float mProcessHeight;
    private final Paint mProcessPaint = new Paint();
    private final Paint mProcessTrackPaint = new Paint();
    private float mProgress;

    public ProgressView(Context context) {
        super(context);
        init(null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Private, so the four-argument style constructor is not available to other classes; the
     * others still run init.
     */
    private ProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Method to initialize this {@link View}
     */
    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.StyleableIds
                .PROGRESS_VIEW);

        // getDimension returns pixels, and the fallback 30 is used as-is, so the default height is
        // 30 px.
        mProcessHeight = a.getDimension(AppResources.StyleableIds.PROGRESS_HEIGHT, 30f);

        int progressColor = a.getColor(AppResources.StyleableIds.PROGRESS_COLOR, ContextCompat.getColor(getContext(), android.R
                .color.white));
        mProcessPaint.setColor(progressColor);
        int progressTrackColor = a.getColor(AppResources.StyleableIds.PROGRESS_TRACK_COLOR, ContextCompat.getColor(getContext(),
                android.R.color.holo_red_dark));
        mProcessTrackPaint.setColor(progressTrackColor);

        // The TypedArray is recycled once all three attributes have been read.
        a.recycle();
    }

    /**
     * Method to update the current progress of the {@link ProgressView}
     *
     * @param currentProgress Curretn progress
     */
    void setProgress(float currentProgress) {
        mProgress = currentProgress;
        // postInvalidate queues a redraw and, unlike invalidate, may be called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, getHeight() - mProcessHeight, getWidth(), getHeight(), mProcessTrackPaint);
        // Expects progress as a fraction from 0 to 1. With a width of 400 and progress 0.25, the
        // fill ends at x = 100. It is drawn after the track so it covers the track's left part.
        canvas.drawRect(0, getHeight() - mProcessHeight, getWidth() * mProgress, getHeight(), mProcessPaint);

    }
}
