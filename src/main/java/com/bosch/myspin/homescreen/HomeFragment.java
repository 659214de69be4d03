package com.bosch.myspin.homescreen;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.homescreen.sidebar.SidebarContainer;
import com.bosch.myspin.homescreen.widget.RecentAppsPageFragment;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.DisplayUtils;
import com.bosch.myspin.keyboardlib.ProfileStore;

/**
 * Home fragment containing a sidebar and a pager with two pages: app list and
 * most recent apps widget.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    /** Listener for page changes - reports the selected page to the callback */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // nothing to do here
        }

        @Override
        public void onPageSelected(final int position) {
            if (callback != null && pager != null) {
                // Pager item 1 is reported as 0 and item 0 as -1, the same numbering
                // getCurrentPage() uses.
                callback.onPageSelected(position - 1); // inform the activity about the selected page
            }
        }

        @Override
        public void onPageScrollStateChanged(final int i) {
            //we do not care about scroll events
        }

    };

    /** The pager page with the connected mode apps list. */
    private ConnectedModeFragment virtualAppsFragment;

    /** The pager page with the most recent apps widget. */
    private RecentAppsPageFragment recentAppsFragment;

    /** The pager containing two pages: app list and widget with most recent apps.*/
    private ViewPager pager;

    /** Container of the hint being shown to the user */
    private View hintView;

    /** Button used to acknowledge the hint and dismiss it */
    private View hintButton;

    /** Callback for the overall activity */
    private HomeActivityCallback callback;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(AppResources.layout.home_fragment, container, false);

        pager = (ViewPager) view.findViewById(AppResources.id.pager);
        // The child fragment manager makes the page fragments belong to this fragment, so they are
        // saved and restored with it.
        pager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
        pager.setPageMargin((int) getResources().getDimension(AppResources.dimen.pager_page_margin));
        pager.addOnPageChangeListener(pageChangeListener);
        // Start on item 1, the second of the two items, rather than on item 0.
        pager.setCurrentItem(1);

        final SidebarContainer sidebar = (SidebarContainer) view.findViewById(AppResources.id.sidebar);
        setupSidebar(sidebar);

        hintView = view.findViewById(AppResources.id.hint);
        // The hint is only wired when it is still pending; otherwise hintButton stays null, which
        // dispatchNavigation checks.
        if (ProfileStore.getInstance(getContext()).isHintAcknowledged()) {
            // already acknowledged
            hintView.setVisibility(View.GONE);
        } else {
            // not acknowledged yet - add listener to hide the hint view when clicked
            hintView.setOnClickListener(this);
            hintButton = hintView.findViewById(AppResources.id.hint_button);
            hintButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A layout direction change makes the adapter skip its restored state, so the pager is
        // reset to item 1 once and the flag is cleared.
        PagerAdapter adapter = pager.getAdapter();
        if (adapter instanceof HomePagerAdapter) {
            if (((HomePagerAdapter) adapter).isLayoutChanged()) {
                pager.setCurrentItem(1);
                ((HomePagerAdapter) adapter).clearLayoutChanged();
            }
        }
        // A value above 0 means the app list is past its first page, so item 1 is selected again;
        // -1 (item 0 showing) is left alone.
        if (getCurrentPage() > 0) {
            // the app list shows a page other than its first --> select the app list page
            pager.setCurrentItem(1);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityCallback) {
            callback = (HomeActivityCallback) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared before super so page changes arriving after detach are not reported.
        callback = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // pager is null if onCreateView never ran.
        if (pager != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    /**
     * Sets the content and width for the sidebar container.
     *
     * @param sidebar Sidebar container where to set the content.
     */
    private void setupSidebar(SidebarContainer sidebar) {
        LayoutInflater sidebarLayoutInflater = LayoutInflater.from(getActivity());
        // Wider screens get width factor 2 and the wide layout; SidebarContainer then measures its
        // width as height * factor / 6.
        if (DisplayUtils.getAspectRatio() > 1.8f) {
            sidebar.setWidth(2);
            sidebarLayoutInflater.inflate(AppResources.layout.sidebar_wide, sidebar, true);
        } else {
            sidebar.setWidth(1);
            sidebarLayoutInflater.inflate(AppResources.layout.sidebar_narrow, sidebar, true);
        }
    }

    /**
     * Returns the index of the active page of the app list, or -1 if the pager
     * shows its first item.
     *
     * @return index of the active page of the app list or -1
     */
    public int getCurrentPage() {
        // Item 0 gives -1; before the app list fragment exists the result is 0.
        if (pager != null && pager.getCurrentItem() == 0) {
            return -1;
        }
        if (virtualAppsFragment != null) {
            return virtualAppsFragment.getCurrentPageIndex();
        }
        return 0;
    }

    /**
     * Selects the first entry
     */
    public void selectStartPage() {
        if (pager != null && virtualAppsFragment != null) {
            // Already on item 1 at the list's first page: only the focus is set. Otherwise scroll
            // to item 1 with animation and send the list back.
            if (pager.getCurrentItem() == 1 && virtualAppsFragment.getCurrentPageIndex() == 0) {
                // initial focus for the very first entry
                virtualAppsFragment.setInitialFocus(2, 2, -1);
            } else {
                pager.setCurrentItem(1, true);
                virtualAppsFragment.goBack(true);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Hint clicks hide the hint and store the acknowledgement, then return so the pager does
        // not move.
        if (v.getId() == AppResources.id.hint || v.getId() == AppResources.id.hint_button) {
            hintView.setVisibility(View.GONE);
            ProfileStore.getInstance(getContext()).setHintAcknowledged(true);
            return;
        }
        // any other view returns to the start page
        pager.setCurrentItem(1, true);
    }

    /**
     * Enables or disables the pager.
     *
     * @param enabled true to enable the pager
     */
    public void setPagingEnabled(boolean enabled) {
        pager.setEnabled(enabled);
    }

    /**
     * Dispatch key event to selected page from ViewPager
     *
     * @param event key event to dispatch
     */
    public void dispatchNavigation(int event) {
        // the hint view is visible --> move focus to its button
        if (hintView != null && hintButton != null && hintView.getVisibility() == View.VISIBLE) {
            // A visible hint takes key focus before either page.
            hintButton.requestFocus();
        // the first page is visible --> transfer to the widget
        } else if (pager.getCurrentItem() == 0 && recentAppsFragment != null && recentAppsFragment.isVisible()) {
            recentAppsFragment.focusItem(event);
        // forward the key event to the app list fragment
        } else if (virtualAppsFragment != null && virtualAppsFragment.isVisible()) {
            virtualAppsFragment.focusItem(event);
        }
    }

    /** Fragment pager adapter describing the two pager pages: recent apps widget and app list. */
    class HomePagerAdapter extends BasePagerAdapter {

        /**
         * -1 until setPrimaryItem runs; toPageIndex(-1) is -1 (LTR) or 2 (RTL), never 0, so
         * lookups then go to the app list.
         */
        private int currentPosition = -1;


        /** Flag to indicate that the layout direction differs from the restored state */
        private boolean layoutChanged;

        HomePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Pages are mirrored in RTL: position 0 makes the recent apps page in LTR but the app
            // list in RTL.
            if (toPageIndex(position) == 0) {
                return new RecentAppsPageFragment();
            } else {
                return new ConnectedModeFragment();
            }
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // super may hand back a fragment the manager already holds, so the references are
            // refreshed on every call, not only in getItem().
            final Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof ConnectedModeFragment) {
                virtualAppsFragment = (ConnectedModeFragment) fragment;
            }
            if (fragment instanceof RecentAppsPageFragment) {
                recentAppsFragment = (RecentAppsPageFragment) fragment;
            }
            return fragment;
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            currentPosition = position;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Parcelable saveState() {
            Parcelable parcel = super.saveState();
            // The layout direction is saved with the pages so restoreState() can tell whether the
            // positions are now mirrored.
            final int layoutDirection = getResources().getConfiguration().getLayoutDirection();
            // The super state may be null; only a returned Bundle gets the extra entry.
            if (parcel != null) {
                ((Bundle) parcel).putInt("BUNDLE_CURRENT_LAYOUT_DIRECTION", layoutDirection);
            }
            return parcel;
        }

        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
            // Nothing saved: keep the default state and the current flag.
            if (state == null) {
                return;
            }
            final Bundle parcel = (Bundle) state;
            // A missing key reads as 0, which is LAYOUT_DIRECTION_LTR.
            final int currentDirection = parcel.getInt("BUNDLE_CURRENT_LAYOUT_DIRECTION");
            // Saved pages sit at mirrored positions after a direction change, so they are dropped
            // instead of restored; onResume() reads the flag.
            if (currentDirection != getResources().getConfiguration().getLayoutDirection()) {
                // layout direction changed --> do not restore the saved state
                layoutChanged = true;
            } else {
                super.restoreState(parcel, loader);
                layoutChanged = false;
            }
        }

        /** @return true, if the layout direction differed from the restored state */
        boolean isLayoutChanged() {
            return layoutChanged;
        }

        /** Reset the flag for layout direction change */
        void clearLayoutChanged() {
            layoutChanged = false;
        }

        @Override
        void selectPage(int pageIndex, int column, int row) {
            if (toPageIndex(currentPosition) == 0) {
                if (recentAppsFragment != null) {
                    recentAppsFragment.setInitialFocus(pageIndex, column, row);
                }
            } else {
                if (virtualAppsFragment != null) {
                    virtualAppsFragment.setInitialFocus(pageIndex, column, row);
                }
            }
        }

        private int toPageIndex(final int pagerPosition) {
            // With 2 pages, position 0 maps to 1 and position 1 maps to 0.
            final int reversedIndex = getCount() - 1 - pagerPosition;
            return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                            ? reversedIndex : pagerPosition;
        }

        @Override
        int getPositionOf(View v) {
            // -1 for a null view or when the matching page fragment does not exist yet.
            if (v != null && toPageIndex(currentPosition) == 0) {
                if (recentAppsFragment != null) {
                    return recentAppsFragment.getRowOf(v);
                }
            } else if (v != null && virtualAppsFragment != null) {
                return virtualAppsFragment.getRowOf(v);
            }
            return -1;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
