/*
 * Lays out child views in a fixed grid whose row and column counts come from XML attributes and
 * whose cell sizes derive from the display's icon unit. The constructors read the attributes once,
 * onMeasure computes the horizontal icon margin and the child height into fields, and onLayout
 * places children from those fields, so a layout pass relies on a measure pass having run first.
 * getViewAt maps a grid position to a child index and mirrors columns in right-to-left layouts,
 * and the focus grid base class searches it row by row. Children that are not ViewGroups are
 * hidden.
 */
package com.bosch.myspin.homescreen;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.DisplayUtils;
import com.bosch.myspin.keyboardlib.FocusGridLayout;

public class AppGridLayout extends FocusGridLayout {

    private int mRows = 1;
    private int mCols = 1;
    private float mIconSize;
    private float mIconMargin;
    private float mVerticalMargin;
    private int mChildHeight;

    /* icon size relative to the display's icon unit */
    public static final float ICON_ROW_RATIO = 1.5f;
    /* vertical margin between rows relative to the display's icon unit */
    public static final float MARGIN_ROW_RATIO = 0.45f;

    public AppGridLayout(Context context) {
        this(context, null);
    }

    public AppGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }


    public AppGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    /**
     * Counts below 1, including 0 and negatives, are clamped to 1, which keeps the divisions by
     * mRows in onMeasure safe. Sizes scale with the icon unit: a unit of 40 gives an icon size of
     * 60 and a row gap of 18.
     */
    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray gridAdopterAttr = getContext().obtainStyledAttributes(attrs,
                    AppResources.styleable.AppGridLayout, 0, 0);
            mRows = Math.max(gridAdopterAttr.getInt(AppResources.styleable.AppGridLayout_rows, 1), 1);
            mCols = Math.max(gridAdopterAttr.getInt(AppResources.styleable.AppGridLayout_columns, 1), 1);
            gridAdopterAttr.recycle();
        }

        float iconSpaceRatio = DisplayUtils.getIconUnitSize();
        mIconSize = ICON_ROW_RATIO * iconSpaceRatio;
        mVerticalMargin = MARGIN_ROW_RATIO * iconSpaceRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int width = parentWidth - (getPaddingLeft() + getPaddingRight());
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int availableHeight = height - (getPaddingTop() + getPaddingBottom());
        // The width left over after the icons is split into mCols + 1 gaps and capped at one icon
        // size. For example, a width of 500, 3 columns and an icon size of 60 give (500 - 180) / 4
        // = 80, which is capped to 60; a narrow width can make the margin negative.
        mIconMargin = Math.min(mIconSize, (width - mCols * mIconSize) / (mCols + 1));
        // Each cell is the icon plus two thirds of the margin: 60 + 40 = 100.
        int widthSpec = MeasureSpec.makeMeasureSpec((int) (mIconSize + 2f * mIconMargin / 3f), MeasureSpec.EXACTLY);
        // The height left after the row gaps is shared among the rows and capped at twice the icon
        // size. For example, 300 px over 2 rows with a gap of 18 gives (300 - 18) / 2 = 141,
        // capped to 120.
        mChildHeight = (int) Math.min((availableHeight - (mRows - 1) * mVerticalMargin) / mRows, mIconSize * 2);
        int heightSpec = MeasureSpec.makeMeasureSpec(mChildHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < this.getChildCount(); i++) {
            View childView = this.getChildAt(i);
            // Only ViewGroup children are made visible and measured; any other child is set to
            // GONE and never takes a cell size.
            if (childView instanceof ViewGroup) {
                childView.setVisibility(View.VISIBLE);
                childView.measure(widthSpec, heightSpec);
            } else if (childView != null) {
                childView.setVisibility(View.GONE);
            }
        }
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Without an exact width, the view shrinks to (2 * cols + 1) icon sizes plus padding but
        // never exceeds the offered size; 3 columns of 60 ask for 420 plus padding.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            widthSize = Math.min(widthSize,
                    (int) ((2 * mCols + 1) * mIconSize)
                            + (getPaddingLeft() + getPaddingRight()));
        }
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Likewise, the content height is the rows plus their gaps: 120 * 2 + 18 = 258, plus
        // padding.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightSize = Math.min(heightSize,
                    mChildHeight * mRows + (int) ((mRows - 1) * mVerticalMargin)
                            + (getPaddingTop() + getPaddingBottom()));
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int leftOffset = getPaddingLeft();
        int topOffset = getPaddingTop();
        // The first column is indented by two thirds of the margin past the left padding, matching
        // the extra width given to each cell.
        int leftMargin = (int) (leftOffset + 2f * mIconMargin / 3f);
        for (int row = 0; row < mRows; row++) {
            int top = (int) (row * (mChildHeight + mVerticalMargin)) + topOffset;
            for (int col = 0; col < mCols; col++) {
                View child = getViewAt(col, row);
                // Positions without a child are skipped, such as the unused tail of a partly
                // filled last row.
                if (child == null) continue;
                int childHeight = child.getMeasuredHeight();
                int childWidth = child.getMeasuredWidth();
                // Columns repeat every margin plus icon size; with margin 60, icon 60 and no
                // padding, column 1 starts at 120 + 40 = 160.
                int left = (int) (col * (mIconMargin + mIconSize)) + leftMargin;
                child.layout(left, top, left + childWidth, top + childHeight);
            }
        }
    }

    @Override
    public int getRows() {
        return mRows;
    }

    @Override
    protected View getViewAt(int col, int row) {
        // In RTL the columns of each row are read in reverse order: with 3 columns, (col 0, row 0)
        // maps to child 2 and (col 0, row 1) maps to child 5.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return this.getChildAt(mCols * (row + 1) - (col + 1));
        } else {
            return this.getChildAt(col + mCols * row);
        }

    }

    @Override
    protected FocusSearchOrder getFocusSearchWise() {
        return FocusSearchOrder.ROW;
    }

    @Override
    public int getColumns() {
        return mCols;
    }
}
