/*
 * Supplies one LaunchPageFragment per page of the launch grid and routes focus calls to the page
 * the ViewPager marks as primary. The page count is fixed at construction from the app list size
 * and the grid row and column resources. setPrimaryItem records the current fragment that
 * selectPage, getPositionOf and focusItem act on; until it runs they do nothing or return NO_ID.
 */
package com.bosch.myspin.homescreen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.launcherlib.AppInfo;

import java.util.List;

class ConnectedPagerAdapter extends BasePagerAdapter {

    private int pageCount;
    private Context context;
    private LaunchPageFragment currentFragment;

    ConnectedPagerAdapter(FragmentManager fragmentManager, Context context, List<AppInfo> pages) {
        super(fragmentManager);
        this.context = context;
        int rows = context.getResources().getInteger(AppResources.integer.grid_rows);
        int columns = context.getResources().getInteger(AppResources.integer.grid_columns);
        int perPage = rows * columns;

        // Example: 10 apps on a 2 by 4 grid give ceil(10 / 8) = 2 pages; a null list or a grid
        // with no cells leaves the count at 0.
        if (pages != null && perPage > 0) {
            pageCount = (int) (Math.ceil(pages.size() / (float) perPage));
        }
    }

    @Override
    public Fragment getItem(int pageIndex) {
        int index = pageIndex;
        // In right-to-left layouts the page index is reversed to match the pager's mirroring, so
        // logical page 0 is built at the last internal position.
        if (context != null && context.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL) {
            index = pageCount - 1 - pageIndex;
        }
        LaunchPageFragment fragment = new LaunchPageFragment();
        Bundle b = new Bundle();
        b.putInt("page_index", index);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (currentFragment != object) {
            currentFragment = (LaunchPageFragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    void selectPage(int direction, int spinScreen, int index) {
        if (currentFragment != null) {
            currentFragment.setInitialFocus(direction, spinScreen, index);
        }
    }

    @Override
    int getPositionOf(View currentFocused) {
        if (currentFocused != null && currentFragment != null) {
            return currentFragment.getRowOf(currentFocused);
        }
        return View.NO_ID;
    }

    void focusItem(int index) {
        if (currentFragment != null) {
            currentFragment.focusItem(index);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager treat every existing page as removed on
        // notifyDataSetChanged, so all pages are rebuilt.
        return POSITION_NONE;
    }
}
