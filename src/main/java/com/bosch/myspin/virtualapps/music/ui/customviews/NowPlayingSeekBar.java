/*
 * A seek bar that starts a drag only when the touch goes down on the thumb, and that can advance
 * itself while a long press is held. onTouchEvent works out the thumb rectangle from the current
 * progress. A down inside it records the offset between the touch and the thumb centre, and the
 * following move, up and cancel events are shifted by that offset before reaching
 * AppCompatSeekBar, so the thumb does not jump to the finger. startLongPressHandling posts a step
 * every 50 ms that adds 5000 times a multiplier to the progress and wraps to 0 after max.
 * stopLongPressHandling cancels it. Both throw unless a listener was set first.
 */
package com.bosch.myspin.virtualapps.music.ui.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bosch.myspin.keyboardlib.AppResources;

/**
 *  A custom implementation of {@link AppCompatSeekBar} that only handles the drag event on the seek bar thumb.
 */
public class NowPlayingSeekBar extends AppCompatSeekBar {

    /**
     * onLongPressStart fires once per start and onLongPressStop once per effective stop.
     * onLongPressStep fires each time a step begins with progress already at max, just before the
     * wrap to 0.
     */
    public interface OnSeekBarLongPressListener {
        void onLongPressStart(NowPlayingSeekBar seekBar);
        void onLongPressStop(NowPlayingSeekBar seekBar);
        void onLongPressStep(NowPlayingSeekBar seekBar);
    }

    public enum SeekBarState {
        DEFAULT, LONG_PRESSED
    }

    private OnSeekBarLongPressListener mOnSeekBarLongPressListener;
    private static final int LONG_PRESS_DELAY = 50;
    /**
     * Progress units added per step, before the multiplier is applied.
     */
    private static final int LONG_PRESS_BASE_STEP = 5000;

    private Handler mLongPressHandler;
    private Runnable mLongPressAction;
    private SeekBarState mSeekBarState = SeekBarState.DEFAULT;

    public NowPlayingSeekBar(Context context) {
        super(context);
    }

    public NowPlayingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NowPlayingSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set on down, and cleared after up or cancel has been passed on.
     */
    private boolean dragOnThumb;
    private float mDragOffset;

    public void setOnSeekBarLongPressListener(OnSeekBarLongPressListener listener) {
        mOnSeekBarLongPressListener = listener;
    }

    /**
     * Passes touch events on to the seek bar only while a drag started on the thumb.
     *
     * @param event the event reported
     * @return true if the event was handled
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recomputed for every event from the current progress.
        Rect bounds = getVirtualThumbBounds();
        final boolean isInThumb = bounds.contains(
                Math.round(event.getX()),
                Math.round(event.getY()));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragOnThumb = isInThumb;
                if (dragOnThumb) {
                    // Example: thumb centre at 300 and touch at 290 give an offset of 10, so later
                    // events reach the seek bar shifted to 300 and the progress does not jump.
                    mDragOffset = bounds.exactCenterX() - event.getX();
                    return onTouchEventWithOffsetCorrection(event);
                }
                // A down outside the thumb is consumed but never reaches the seek bar, so the
                // progress stays put and later moves return false.
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Up and cancel are passed on before the flag is cleared, so the seek bar can
                // finish a drag it started.
                final boolean result = onTouchEventWithOffsetCorrection(event);
                dragOnThumb = false;
                return result;
            case MotionEvent.ACTION_MOVE:
                return onTouchEventWithOffsetCorrection(event);
            default:
                // Other actions are consumed without reaching the seek bar.
                return true;
        }
        return true;
    }

    private boolean onTouchEventWithOffsetCorrection(MotionEvent event) {
        if (dragOnThumb) {
            // Shifts the event in place before the seek bar reads it.
            event.offsetLocation(mDragOffset, 0);
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    private Rect getVirtualThumbBounds() {
        // A max of 0 gives ratio 0 and avoids dividing by zero. Example: progress 50, max 200 and
        // width 400 give a centre of 100. With a 40 px thumb size, the rectangle runs from 80 to
        // 120 over the full height.
        final float ratio = this.getMax() > 0 ?
                (float) getProgress() / (float) this.getMax() : 0;
        final float cx = ratio * getWidth();
        final float w = getResources().getDimension(AppResources.dimen.seek_bar_thumb_size) / 2;
        final int l = Math.round(cx - w);
        final int r = Math.round(cx + w);
        return new Rect(l, 0, r, getHeight());
    }

    /**
     * This is to start handling the long press action on control buttons.
     *
     * @param multiplier The long press multiplier
     */
    public void startLongPressHandling(final int multiplier) {
        if (mOnSeekBarLongPressListener == null) {
            throw new IllegalStateException("OnSeekBarLongPressListener should be initialized");
        }
        mLongPressHandler = new Handler();
        mLongPressAction = new Runnable() {
            @Override
            public void run() {
                // Example with multiplier 1 and max 12000: the progress goes 5000, 10000, then
                // 12000 as setProgress clamps it. The next tick sees max, fires onLongPressStep
                // and resets to 0. A negative multiplier moves backward, and wraps only at max.
                int moveBase = LONG_PRESS_BASE_STEP * multiplier;

                int current = getProgress();
                int max = getMax();
                setProgress(current + moveBase);
                if (current == max) {
                    mOnSeekBarLongPressListener.onLongPressStep(NowPlayingSeekBar.this);
                    setProgress(0);
                }

                // Once stopLongPressHandling nulls the handler, this step does not post another.
                if (mLongPressHandler != null) {
                    mLongPressHandler.postDelayed(this, LONG_PRESS_DELAY);
                }
            }
        };
        // The first step runs 50 ms after the listener has been told the long press started.
        mLongPressHandler.postDelayed(mLongPressAction, LONG_PRESS_DELAY);
        mOnSeekBarLongPressListener.onLongPressStart(NowPlayingSeekBar.this);
        mSeekBarState = SeekBarState.LONG_PRESSED;
    }

    /**
     * Stop handling long press.
     */
    public void stopLongPressHandling() {
        if (mOnSeekBarLongPressListener == null) {
            throw new IllegalStateException("OnSeekBarLongPressListener should be initialized");
        }
        // Without a running long press this does nothing and no stop callback fires.
        if (mLongPressHandler != null) {
            if (mLongPressAction != null) {
                mLongPressHandler.removeCallbacks(mLongPressAction);
            }
            mLongPressHandler = null;
            mOnSeekBarLongPressListener.onLongPressStop(NowPlayingSeekBar.this);
            mSeekBarState = SeekBarState.DEFAULT;
        }
    }

    /**
     * Get the seek bar state, DEFAULT (not long pressed) or LONG_PRESSED.
     *
     * @return the seek bar state
     */
    public SeekBarState getSeekBarState() {
        return mSeekBarState;
    }

}
