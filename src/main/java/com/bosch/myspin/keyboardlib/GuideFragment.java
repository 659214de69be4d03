/*
 * Runs the quick start guide as a swipeable pager with one bread crumb per page and a navigation
 * bar. onCreateView counts the bread crumbs in the layout to fix pageCount, builds the pager
 * adapter and wires up the crumbs. After that, swipes, crumb clicks and the back and next buttons
 * all change the pager position, and onPageSelected then refreshes the navigation bar and the
 * crumbs. In right-to-left layouts the pager positions run backwards, so position pageCount - 1
 * holds the first page. The fragment is also its own main menu item and returns itself from
 * createFragment.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.MainPageHeaderView;
import com.bosch.myspin.disconnected.launcher.common.NavigationHost;
import com.bosch.myspin.disconnected.launcher.guide.BreadCrumb;
import com.bosch.myspin.disconnected.launcher.guide.NavigationBar;

/**
 * This fragment is responsible for displaying the right pages of the QSG.
 */

public class GuideFragment extends LauncherBaseFragment
        implements ViewPager.OnPageChangeListener,
        BreadCrumb.BreadCrumbListener,
        NavigationBar.NavigationListener,
        MenuItem {

    /**
     * setupBreadCrumbs looks these ids up by index, so index i is the crumb of the i-th page in
     * reading order.
     */
    private static final int[] breadCrumbIds = new int[]{
            R.id.bread_crumb_1,
            R.id.bread_crumb_2,
            R.id.bread_crumb_3,
            R.id.bread_crumb_4,
            R.id.bread_crumb_5
    };

    private BreadCrumb[] breadCrumbs;
    protected NavigationBar navigationBar;
    protected boolean rightToLeft;
    protected int pageCount;
    protected ViewPager viewPager;
    /**
     * Set when next is pressed on the last page. The guide is only left in
     * onPageScrollStateChanged, once the scroll back to the first page has settled.
     */
    private boolean wrapPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);

        MainPageHeaderView mainPageHeaderView = (MainPageHeaderView) view.findViewById(R.id.main_page_header);
        mainPageHeaderView.setNavigationHost(navigationHost);


        // Read on each view creation; the adapter and every position calculation below depend on
        // this flag.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            rightToLeft = true;
        }

        ViewGroup contentView = (ViewGroup) view.findViewById(R.id.bread_crumb_container);

        // The number of pages equals the number of BreadCrumb children in the container; other
        // child views are not counted.
        pageCount = 0;
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View breadCrumb = contentView.getChildAt(i);
            if (breadCrumb instanceof BreadCrumb) {
                pageCount++;
            }
        }

        // Without crumbs there would be no pages, and setupBreadCrumbs would fail on
        // breadCrumbs[0], so the layout is rejected here with a ConfigurationException.
        if (pageCount <= 0) {
            throw new ConfigurationException(this.getClass().getSimpleName() + ": Illegal layout! " +
                    "The id: " +
                    R.id.bread_crumb_container +
                    " has to be present and" +
                    " has to contain " + BreadCrumb.class.getSimpleName() + "s.");
        }

        viewPager = (ViewPager) view.findViewById(R.id.guide_view_pager);
        // The child fragment manager is used because the page fragments live inside this fragment.
        viewPager.setAdapter(new GuidePagerAdapter(getChildFragmentManager(), rightToLeft, pageCount));
        viewPager.addOnPageChangeListener(this);
        int pageMargin = (int) getResources().getDimension(R.dimen.guide_page_margin);
        viewPager.setPageMargin(pageMargin);

        navigationBar = (NavigationBar) view.findViewById(R.id.navigation_bar);
        navigationBar.setListener(this);
        setupBreadCrumbs(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(rightToLeft){
            // In right-to-left mode the first page sits at position pageCount - 1, so every resume
            // moves the pager there; with 5 pages the pager shows position 4, which the adapter
            // maps to page 0.
            viewPager.setCurrentItem(pageCount - 1);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the addOnPageChangeListener call in onCreateView, so the pager of a destroyed
        // view no longer calls this fragment.
        viewPager.removeOnPageChangeListener(this);
    }

    /**
     * QuickStartPageFragment is the definition of our pages.
     */
    private static class GuidePagerAdapter extends FragmentPagerAdapter {
        private boolean reversed;
        private final int pageCount;

        private GuidePagerAdapter(final FragmentManager fm, boolean reversed, final int pageCount) {
            super(fm);
            this.reversed = reversed;
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(final int position) {
            // FragmentPagerAdapter only calls getItem when it holds no fragment for that position,
            // and each call builds a new page.
            final QuickStartPageFragment fragment = new QuickStartPageFragment();
            final Bundle args = new Bundle();
            // Turns a pager position into the page id that QuickStartPageFragment reads from its
            // arguments; when reversed with 5 pages, position 0 gets id 4 and position 4 gets id
            // 0.
            args.putInt("qsg_page_id", reversed ? pageCount - 1 - position : position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    @Override
    public String getTitle(final Context context) {
        return context.getString(R.string.guide_title);
    }

    @Override
    public Drawable getIcon(final Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_guide);
    }

    private void setupBreadCrumbs(View view) {
        // Sized by pageCount and filled from the first pageCount ids, so crumb order follows
        // breadCrumbIds, not the order of children in the layout.
        breadCrumbs = new BreadCrumb[pageCount];
        for (int i = 0; i < pageCount; i++) {
            breadCrumbs[i] = (BreadCrumb) view.findViewById(breadCrumbIds[i]);
        }

        for (BreadCrumb breadCrumb : breadCrumbs) {
            breadCrumb.setListener(this);
            breadCrumb.updateColorFilter();
        }
        // The first crumb starts active because the pager opens on the first page in reading
        // order: position 0, or pageCount - 1 after onResume in right-to-left mode.
        breadCrumbs[0].activate();
    }

    /**
     * Sets the navigation bar from the current position. The first page in reading order gets no
     * title and no back button, middle pages get a back button, and the last page gets the
     * last-page title and a back button. With a single page both the first and the last check
     * match; the last check runs later, so its state is the one that remains.
     */
    private void updateNavigation() {
        int currentItem = viewPager.getCurrentItem();
        if ((!rightToLeft && currentItem == 0)
                || (rightToLeft && currentItem == pageCount - 1)) {
            navigationBar.setTitle("");
            navigationBar.restoreContent();
            navigationBar.hideBackButton();
        }
        // The check depends only on the position and is the same in both directions, so it needs
        // no right-to-left case.
        if (currentItem > 0 && currentItem < pageCount - 1) {
            navigationBar.setTitle("");
            navigationBar.restoreContent();
            navigationBar.showBackButton();
        }

        if ((!rightToLeft && currentItem == pageCount - 1) ||
                (rightToLeft && currentItem == 0)) {
            navigationBar.setTitle(getString(R.string.guide_last_page_title));
            navigationBar.restoreContent();
            navigationBar.showBackButton();
        }
    }

    @Override
    public void onBackClicked() {
        // Back moves one page toward the first page in reading order: down in left-to-right mode,
        // up in right-to-left mode. On the first page nothing changes.
        if (!rightToLeft && viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
        if(rightToLeft && viewPager.getCurrentItem() < pageCount - 1){
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void onNextClicked() {
        // On the last page in reading order, next wraps to the first page and marks the guide to
        // be left once that scroll comes to rest.
        if (!rightToLeft && (viewPager.getCurrentItem() == pageCount - 1)
                || (rightToLeft && viewPager.getCurrentItem() == 0)) {
            viewPager.setCurrentItem(rightToLeft?pageCount -1:0);
            wrapPending = true;
        } else if(rightToLeft) {
            // Otherwise next moves one step forward in reading order, clamped to the valid
            // positions 0 to pageCount - 1.
            viewPager.setCurrentItem(Math.max(viewPager.getCurrentItem() - 1, 0));
        }else{
            viewPager
                    .setCurrentItem(Math.min(viewPager.getCurrentItem() + 1, pageCount - 1));
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
                                          final int positionOffsetPixels) {
        //do nothing
    }

    @Override
    public void onPageSelected(final int position) {
        // Every position change ends up here, whether it comes from a swipe or from a
        // setCurrentItem call in this class.
        updateNavigation();
        updateBreadCrumbs();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // The status bar is refreshed each time the pager goes idle. A wrap started by
        // onNextClicked finishes only here, after the pager has come to rest on the first page, by
        // navigating back and clearing the flag.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            navigationHost.updateStatusBar();
            if (wrapPending) {
                navigationHost.navigateBack();
                wrapPending = false;
            }
        }
    }

    private void updateBreadCrumbs() {
        for (BreadCrumb bc : breadCrumbs) {
            // Every crumb's filter is refreshed, then the crumb of the current page in reading
            // order is activated; in right-to-left mode with 5 pages, position 4 activates
            // breadCrumbs[0].
            bc.updateColorFilter();
        }
        if (rightToLeft) {
            breadCrumbs[(pageCount - 1) - viewPager.getCurrentItem()].activate();
        }else{
            breadCrumbs[viewPager.getCurrentItem()].activate();
        }
    }

    @Override
    public void setNavigationHost(final NavigationHost navigationHost) {
        // MainMenuAdapter sets the host when it creates this item. onCreateView passes it on to
        // the header, and onPageScrollStateChanged uses it for the status bar and for leaving the
        // guide.
        this.navigationHost = navigationHost;
    }

    @Override
    public Intent createIntent(final Context context) {
        // MenuItem documents null as meaning the item has no intent; the guide is opened as a
        // fragment instead.
        return null;
    }

    @Override
    public boolean hasBadge(final Context context) {
        return false;
    }

    @Override
    public Fragment createFragment(final Context context) {
        // Returns the same instance that sits in the main menu, so opening the item shows this
        // object and not a new fragment.
        return this;
    }

    @Override
    public int getMenuId() {
        return 47806;
    }

    @Override
    public void onCrumbClicked(final BreadCrumb view) {
        // Crumb k (counting from 1) selects position k - 1, or position pageCount - k in
        // right-to-left mode. With 5 pages in right-to-left mode, crumb 2 selects position 3,
        // which the adapter maps to page 1.
        if (view.getId() == R.id.bread_crumb_1) {
            viewPager.setCurrentItem(rightToLeft ? pageCount - 1 : 0);
        } else if (view.getId() == R.id.bread_crumb_2) {
            viewPager.setCurrentItem(rightToLeft ? pageCount - 2 : 1);
        } else if (view.getId() == R.id.bread_crumb_3) {
            viewPager.setCurrentItem(rightToLeft ? pageCount - 3 : 2);
        } else if (view.getId() == R.id.bread_crumb_4) {
            viewPager.setCurrentItem(rightToLeft ? pageCount - 4 : 3);
        } else if (view.getId() == R.id.bread_crumb_5) {
            viewPager.setCurrentItem(rightToLeft ? pageCount - 5 : 4);
        }
    }
}
