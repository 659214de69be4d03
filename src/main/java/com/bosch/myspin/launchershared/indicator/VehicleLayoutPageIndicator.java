package com.bosch.myspin.launchershared.indicator;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.BaseIconDrawable;
import com.bosch.myspin.keyboardlib.CircleDrawable;
import com.bosch.myspin.keyboardlib.CrossDrawable;
import com.bosch.myspin.keyboardlib.SquareDrawable;
import com.bosch.myspin.keyboardlib.WidgetIndicatorDrawable;

/**
 * Class representing a Page Indicator
 */
public class VehicleLayoutPageIndicator extends LinearLayout {
    /**
     * Values of the shape attribute; circle is the default when the attribute is not set.
     */
    private static final int SHAPE_CIRCLE = 1;
    private static final int SHAPE_SQUARE = 2;

    /**
     * Page count from the previous update call, not the child count; the next call's add loop
     * starts from it.
     */
    private int mPages;
    private int mIndicatorSize;
    private int mIndicatorSpace;
    private boolean mFillInactive;

    private int mActiveColor;
    private int mInactiveColor;
    private int mShape;
    private boolean mShowWidgetIndicator;

    public VehicleLayoutPageIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public VehicleLayoutPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VehicleLayoutPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Indicators sit in one row, and the LayoutTransition animates children as they are added
        // and removed.
        setOrientation(HORIZONTAL);
        setLayoutTransition(new LayoutTransition());
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                AppResources.styleable.VehicleLayoutPageIndicator);
        // getDimension returns pixels and the cast truncates; both size and spacing default to 100
        // px.
        mIndicatorSize = (int) attributes.getDimension(
                AppResources.styleable.VehicleLayoutPageIndicator_indicatorSize, 100);
        mIndicatorSpace = (int) attributes.getDimension(
                AppResources.styleable.VehicleLayoutPageIndicator_indicatorSpace, 100);
        mActiveColor = attributes.getColor(AppResources.styleable.VehicleLayoutPageIndicator_activeColor,
                Color.WHITE);
        mInactiveColor = attributes.getColor(AppResources.styleable.VehicleLayoutPageIndicator_inactiveColor,
                Color.BLACK);
        mShowWidgetIndicator = attributes.getBoolean(
                AppResources.styleable.VehicleLayoutPageIndicator_showWidgetIndicator, false);
        mFillInactive = attributes.getBoolean(AppResources.styleable.VehicleLayoutPageIndicator_fillInactive,
                true);
        mShape = attributes.getInt(AppResources.styleable.VehicleLayoutPageIndicator_shape, SHAPE_CIRCLE);
        // The TypedArray has to be recycled once all attributes are read.
        attributes.recycle();
    }

    /**
     * Updates indicator state.
     * @param pages the number of pages we have
     * @param activePage the index (starting from 0) of the current page
     */
    public void update(int pages, int activePage) {
        update(pages, activePage, false);
    }

    /**
     * Sets whether a widget indicator should be shown.
     * @param showWidgetIndicator true to display it, false to hide it
     */
    public void setShowWidgetIndicator(boolean showWidgetIndicator) {
        // Takes effect only on the next update call, which adds or skips the leading widget slot.
        mShowWidgetIndicator = showWidgetIndicator;
    }

    /**
     * Updates indicator state.
     * @param pages the number of pages we have
     * @param activePage the index (starting from 0) of the current page
     * @param wideIndicator display a special indicator for the last page instead of a normal one.
     */
    public void update(int pages, int activePage, boolean wideIndicator) {
        // add views
        final int requiredViews = mShowWidgetIndicator ? pages + 1 : pages;
        if (requiredViews > getChildCount()) {
            // Adds the missing views, the leading widget slot included. Example: a first call
            // with pages 3 adds 4 views with the widget indicator; without it, 3 views.
            for (int i = getChildCount(); i < requiredViews; ++i) {
                ImageView spaceView = createImageView();
                addView(spaceView);
            }
        }

        // update views
        BaseIconDrawable drawable = null;
        // Slot -1 is the widget indicator at child 0; page slots are shifted right by one when it
        // is shown.
        for (int i = mShowWidgetIndicator ? -1 : 0; i < pages; ++i) {
            // Later assignments override earlier ones: shape first, then widget icon, then the
            // cross for the last page, then the active page.
            if (mShape == SHAPE_CIRCLE) {
                drawable = new CircleDrawable(mIndicatorSize, mInactiveColor, mFillInactive);
            } else if (mShape == SHAPE_SQUARE) {
                drawable = new SquareDrawable(mIndicatorSize, mInactiveColor, mFillInactive);
            }
            if (i == -1 && mShowWidgetIndicator) {
                drawable = new WidgetIndicatorDrawable(mIndicatorSize, mInactiveColor);
            }
            if (wideIndicator && (i == pages - 1)) {
                drawable = new CrossDrawable(mIndicatorSize, mInactiveColor);
            }
            // The active page wins even over the wide last-page cross and is always filled, in the
            // active color.
            if (i == activePage) {
                if (mShape == SHAPE_CIRCLE) {
                    drawable = new CircleDrawable(mIndicatorSize, mActiveColor, true);
                } else if (mShape == SHAPE_SQUARE) {
                    drawable = new SquareDrawable(mIndicatorSize, mActiveColor, true);
                }
            }
            ImageView imageView = (ImageView) getChildAt(mShowWidgetIndicator ? i + 1 : i);
            // Null when there are fewer children than slots.
            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }
        }

        // remove views
        int pagesCount = mShowWidgetIndicator ? pages + 1 : pages;
        if (pagesCount < getChildCount()) {
            removeViews(pagesCount, getChildCount() - pagesCount);
        }

        // The page count of the last update.
        mPages = pages;
    }

    private ImageView createImageView() {
        ImageView spaceView = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Half the spacing on each side gives a full mIndicatorSpace between neighbours: 100 gives
        // 50 + 50, and an odd 101 also gives 50 + 50.
        params.setMargins(mIndicatorSpace / 2, 0, mIndicatorSpace / 2, 0);
        spaceView.setLayoutParams(params);
        spaceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return spaceView;
    }
}
