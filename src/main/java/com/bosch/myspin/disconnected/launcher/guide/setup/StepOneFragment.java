/*
 * Builds the first setup page: a title, then a frame that hosts a RegionSelectFragment as a child
 * fragment, and passes the region the user picks on to the wizard's setupListener. The child is
 * wired to this page in onAttachFragment, so it gets its listener whether it was just added or
 * restored from saved state.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.launcher.RegionListFragment;
import com.bosch.myspin.disconnected.launcher.settings.RegionSelectFragment;
import com.bosch.myspin.launcherlib.Region;

/**
 * Setup step one: the user picks the region.
 */
public class StepOneFragment extends SetupPageFragment implements RegionListFragment.RegionSelectionListener {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final LinearLayout page = createPage(R.string.setupRegionTitle, 0);
        final FrameLayout listContainer = new FrameLayout(getContext());
        listContainer.setId(R.id.setupRegionList);
        // Height 0 with weight 1 gives the list all the height the page's other views leave.
        page.addView(listContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // After a state restore the child fragment manager already holds the list in this frame;
        // adding another would stack two lists.
        if (getChildFragmentManager().findFragmentById(R.id.setupRegionList) == null) {
            final RegionSelectFragment regionList = new RegionSelectFragment();
            getChildFragmentManager().beginTransaction().add(R.id.setupRegionList, regionList).commit();
        }
        return page;
    }

    @Override
    public void onAttachFragment(final android.support.v4.app.Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof RegionSelectFragment) {
            ((RegionSelectFragment) childFragment).setRegionSelectionListener(this);
        }
    }

    @Override
    public void onRegionSelected(final Region region) {
        // setupListener may be unset, and the pick is then dropped.
        if (setupListener != null) {
            setupListener.onRegionSelected(region);
        }
    }
}
