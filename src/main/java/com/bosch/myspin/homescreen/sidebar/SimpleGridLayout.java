/*
 * Lays its children out in a grid of equal cells, filled row by row, with the cell size set by the
 * rows and columns fields. Measuring and layout both split the inner area inside the padding by
 * columns and rows, so both must be positive before the first measure pass. In right-to-left
 * layout the columns are mirrored, so the first child sits at the right edge.
 */
package com.bosch.myspin.homescreen.sidebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The {@link ViewGroup} that contains the logic to arrange the icons in the recent apps sidebar.
 * It only allows a fixed number of icons to be shown. The number of icons can be specified as
 * columns and rows.
 */
public class SimpleGridLayout extends ViewGroup {
    private int rows = 1;
    private int columns = 1;

    public SimpleGridLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base call fixes this view's own measured size, from which the cell size is then
        // derived.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // take available space
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight =  getMeasuredHeight();
        // Integer division drops the remainder: a width of 200 with padding 10 on each side and 2
        // columns gives cells 90 wide.
        final int calcWidth = (measuredWidth - getPaddingLeft() - getPaddingRight()) / columns;
        final int calcHeight = (measuredHeight - getPaddingBottom() - getPaddingTop()) / rows;

        // Each child is forced to exactly one cell, whatever size it would ask for.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(calcWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(calcHeight, MeasureSpec.EXACTLY);

        // measure children with calculated available space together with padding
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // boundaries for first child view including its padding
        final int paddedLeft = l + getPaddingLeft();
        final int paddedRight = r - getPaddingRight();
        final int paddedTop = t + getPaddingTop();
        final int paddedBottom = b - getPaddingBottom();

        // r - l is this view's width, so the cell size matches the one computed while measuring.
        final int calcWidth = (paddedRight  - paddedLeft) / columns;
        final int calcHeight = (paddedBottom - paddedTop) / rows;

        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                // Child positions are relative to this view, so only the padding is added, not l
                // or t. The column is mirrored: with 2 columns, child 0 gets column 1 and spans
                // from one to two cell widths, the right cell.
                int childLeft = getPaddingLeft() + calcWidth * (Math.abs(columns - 1 - i % columns));
                int childTop = getPaddingTop() + calcHeight * (i / columns);
                int childRight = getPaddingLeft() + calcWidth * (Math.abs(columns - 1 - i % columns + 1));
                int childBottom = getPaddingTop() + calcHeight * ((i / columns) + 1);

                child.layout(childLeft, childTop, childRight, childBottom);
            }
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                // Child i fills column i % columns of row i / columns; with 2 columns, child 3
                // lands in column 1 of row 1.
                int childLeft = getPaddingLeft() + calcWidth * (i % columns);
                int childTop = getPaddingTop() + calcHeight * (i / columns);
                int childRight = getPaddingLeft() + calcWidth * (i % columns + 1);
                int childBottom = getPaddingTop() + calcHeight * ((i / columns) + 1);

                child.layout(childLeft, childTop, childRight, childBottom);
            }
        }
    }

    public int getRows() {
        return rows;
    }

    /**
     * Takes effect on the next measure and layout pass; this setter does not request one.
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getColumns() {
        return columns;
    }
}
