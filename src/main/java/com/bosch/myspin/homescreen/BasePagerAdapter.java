package com.bosch.myspin.homescreen;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

/**
 * Pager adapter that forwards the initial focus and position lookups to its pages.
 */
abstract class BasePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The given manager owns the page fragments; subclasses map pager positions to pages and
     * forward focus and lookups to them.
     */
    BasePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Sets the initial focus on the current page.
     * @param pageIndex
     *          index of the page
     * @param column
     *          index of the column
     * @param row
     *          index of the row
     */
    abstract void selectPage(final int pageIndex, final int column, final int row);

    /**
     * Returns the position of the given view on the current page.
     * @param view the view whose position to retrieve.
     */
    abstract int getPositionOf(View view);
}
