/*
 * Wraps a ScrollView so its vertical position can be read and set as a fraction from 0 to 1 of the
 * scrollable distance, which is the first child's height minus the view's height. Scroll changes
 * and layout passes notify the registered listener, which can then read the public range, extent
 * and offset getters; setProgress turns a fraction back into a pixel offset.
 */
package com.bosch.myspin.connectedcommon.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class MySpinScrollableScrollView extends ScrollView implements MySpinScrollable {
    private float mCurrentProgress;
    private MySpinScrollable.ScrolledListener mOnMySpinScrollableScrolledListener;

    public MySpinScrollableScrollView(final Context context) {
        super(context);
        setSmoothScrollingEnabled(true);
    }

    public MySpinScrollableScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setSmoothScrollingEnabled(true);
    }

    public MySpinScrollableScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setSmoothScrollingEnabled(true);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View child = getChildAt(0);
        // With no child, or a child no taller than the view, the range is not positive and the
        // stored fraction keeps its last value; e.g. child 1000 and view 400 give range 600, so t
        // 300 yields 0.5.
        int range = child != null ? child.getHeight() - getHeight() : 0;
        if (range > 0) {
            mCurrentProgress = (float) t / range;
        }
        if (mOnMySpinScrollableScrolledListener != null) {
            mOnMySpinScrollableScrolledListener.onMySpinScrollableScrolled();
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mOnMySpinScrollableScrolledListener != null) {
            mOnMySpinScrollableScrolledListener.onMySpinScrollableScrolled();
        }
    }

    @Override
    public int getComputedVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    @Override
    public int getComputedVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    @Override
    public int getComputedVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    @Override
    public void setProgress(final float progress) {
        // Also rejects NaN, since every comparison with it is false.
        if (!(progress >= 0 && progress <= 1)) {
            return;
        }

        // Skips scrolling when the fraction equals the stored one, which onScrollChanged keeps
        // current.
        if (mCurrentProgress != progress) {
            mCurrentProgress = progress;
            View child = getChildAt(0);
            if (child != null) {
                // E.g. 0.5 with child 1000 and view 400 scrolls to 300; the cast truncates.
                int yScrollPos = (int) (progress * (child.getHeight() - getHeight()));
                scrollTo(0, yScrollPos);
            }
        }
    }

    @Override
    public void setOnMySpinScrollableScrolledListener(final MySpinScrollable.ScrolledListener onScrolledListener) {
        mOnMySpinScrollableScrolledListener = onScrolledListener;
    }
}
