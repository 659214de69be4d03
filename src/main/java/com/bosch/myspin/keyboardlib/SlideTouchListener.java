/*
 * Handles the touches on a view so that it can be slid down. The start point is taken on down.
 * Moves shift the foreground by the downward distance and fade the background in proportion to
 * range. On release the slide completes past a third of range, counts as a click within the touch
 * slop, and otherwise springs back. Both views are animated back to their rest state after every
 * release or cancel.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user slide a view down to close a page: the foreground follows the finger and the
 * background fades; released after a third of the range the slide completes, else it springs
 * back.
 */
public class SlideTouchListener implements View.OnTouchListener {

    /**
     * Told when the user slid the view far enough.
     */
    public interface SlideListener {

        /**
         * The slide is complete.
         */
        void onSlideCompleted();
    }

    private final View foreground;
    private final View background;
    private final SlideListener listener;
    private final int range;
    private final int touchSlop;
    /**
     * Raw screen Y of the down event. Raw coordinates do not change when the foreground is
     * translated under the finger, while view-relative ones would.
     */
    private float startY;

    /**
     * @param foreground the view that slides
     * @param background the view that fades while sliding
     * @param listener   told when the slide is complete
     * @param range      slide distance in pixels that fades the background completely
     */
    public SlideTouchListener(final Context context, final View foreground, final View background,
                              final SlideListener listener, final int range) {
        this.foreground = foreground;
        this.background = background;
        this.listener = listener;
        this.range = range;
        // Largest movement in pixels that still counts as a tap for this display.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                // Returning true consumes the down event, so the move and up events of the same
                // gesture come to this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Upward movement is clamped to 0, so the foreground never moves above its rest
                // position.
                final float offset = Math.max(0, event.getRawY() - startY);
                foreground.setTranslationY(offset);
                // Example: range 300 and offset 150 give alpha 0.5, and an offset of 450 is capped
                // at alpha 0.
                background.setAlpha(1f - Math.min(1f, offset / range));
                return true;
            case MotionEvent.ACTION_UP:
                final float distance = event.getRawY() - startY;
                // Example: with range 300 the slide completes only past 100 pixels downward.
                if (distance > range / 3f) {
                    listener.onSlideCompleted();
                } else if (Math.abs(distance) < touchSlop) {
                    // The touch was consumed, so a tap is turned into a click here; otherwise
                    // click listeners on the view would never fire.
                    v.performClick();
                }
                // Runs after a completed slide too, so the views return to rest whatever the
                // listener does.
                foreground.animate().translationY(0);
                background.animate().alpha(1f);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture springs back without telling the listener or clicking.
                foreground.animate().translationY(0);
                background.animate().alpha(1f);
                return true;
            default:
                return false;
        }
    }
}
