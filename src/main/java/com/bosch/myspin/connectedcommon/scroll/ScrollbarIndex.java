/*
 * Shows a small text label beside a scroll thumb. A caller passes the thumb's top and height
 * through update, and the label is placed so its middle lines up with the thumb's middle, kept
 * within this view, against the right edge when mIsRtlSupported is set and the left edge
 * otherwise. Size, background and that flag come from styled attributes; show and hide toggle the
 * label between visible and invisible.
 */
package com.bosch.myspin.connectedcommon.scroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.Typefaces;

/**
 * The scroll bar index view element to show index information while scrolling
 */
public class ScrollbarIndex extends FrameLayout {

    private TextView mIndexView;

    private int mIndexHeight, mIndexWidth, mThumbTop, mThumbHeight;
    private boolean mIsRtlSupported;

    public ScrollbarIndex(Context context) {
        this(context, null);
    }
    public ScrollbarIndex(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ScrollbarIndex(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(false);
        setBackgroundColor(Color.TRANSPARENT);
        mIndexView = new TextView(context);
        mIndexView.setClickable(true);
        mIndexView.setVisibility(INVISIBLE);

        addView(mIndexView);

        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.ScrollbarIndex);
        mIndexView.setBackgroundColor(a.getColor(AppResources.Styleable.indexBackgroundColor, Color.WHITE));
        // getDimension returns pixels; 100 px is the fallback for both height and width.
        mIndexHeight = (int) a.getDimension(AppResources.Styleable.indexHeight , 100);
        mIndexWidth = (int) a.getDimension(AppResources.Styleable.indexWidth ,100);
        mIsRtlSupported = a.getBoolean(AppResources.Styleable.rtlSupported, true);
        a.recycle();

        // Padding and text size scale with the label height: a height of 100 gives 20 px padding
        // on each side and 80 px text.
        mIndexView.setPadding((int) (mIndexHeight * 0.2), 0, (int) (mIndexHeight * 0.2), 0);
        mIndexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mIndexHeight * 0.8f);
        mIndexView.setTypeface(Typefaces.getTypeface(context, AppResources.Fonts.MAIN));
        mIndexView.setText("A");
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mIsRtlSupported &= true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutIndex();
    }

    private void layoutIndex() {
        // E.g. thumb top 50, thumb height 40 and label height 100 give 50 + 20 - 50 = 20.
        int top = Math.max(0, mThumbTop + mThumbHeight / 2 - mIndexHeight / 2);
        // The bottom clamp runs after the top clamp, so a view shorter than the label ends with a
        // negative top; e.g. view 500, thumb top 460, height 40: 430 + 100 > 500, so top becomes
        // 400.
        if (top + mIndexHeight > getHeight()) {
            top = getHeight() - mIndexHeight;
        }

        if (!mIsRtlSupported) {
            mIndexView.layout(0, top, mIndexWidth, top+mIndexHeight);
        } else {
            mIndexView.layout(getWidth() - mIndexWidth, top, getWidth(), top + mIndexHeight);
        }
    }

    /**
     * change the visibility of the view
     */
    synchronized void show() {
        mIndexView.setVisibility(VISIBLE);
    }

    /**
     * change the visibility of the view
     */
    synchronized void hide() {
        // Uses INVISIBLE, not GONE; layoutIndex positions the label either way.
        mIndexView.setVisibility(INVISIBLE);
    }

    /**
     * updates the position of the scrollbar index view
     * @param thumbTop new thumb-top position
     * @param thumbHeight thumb's current height
     */
    void update(int thumbTop, int thumbHeight) {
        // Re-lays out the label right away from the new values instead of waiting for a layout
        // pass.
        mThumbTop = thumbTop;
        mThumbHeight = thumbHeight;
        layoutIndex();
    }

}
