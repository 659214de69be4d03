/*
 * Shows the region list as a settings sub page with a visible header and a mark on the current
 * region. Tapping a region other than the marked one opens ModalRegionChangeActivity in EULA-only
 * mode for that region, with the result going to the parent fragment or the activity. Each time
 * the selected position is worked out, applySelection turns the adapter off when the selected
 * region's country code is China's and turns it on for any other region.
 */
package com.bosch.myspin.disconnected.launcher.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.RegionListFragment;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.launcherlib.LauncherManager;

import java.util.Locale;

public class RegionFragment extends RegionListFragment {

    /**
     * Position of the current selected region.
     */
    private int selectedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.setBackgroundResource(ResourceIds.DrawableRes.regionListBackground);
        SubPageHeaderView header = (SubPageHeaderView) rootView.findViewById(ResourceIds.IdRes.regionHeader);
        header.setNavigationHost(navigationHost);
        header.setTitle(getString(ResourceIds.StringRes.regionTitle));
        header.setVisibility(View.VISIBLE);

        return rootView;
    }

        @Override
        public void onResume() {
            super.onResume();
            // The position returned by selectRegion is kept so a tap on that same row can be
            // ignored.
            selectedPosition = selectRegion(null, false);
            applySelection(selectedPosition);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            // A tap on the row already selected does nothing.
            if (selectedPosition != pos) {
                RegionListFragment.RegionItem item = adapter.getItem(pos);
                if (item != null) {
                    Intent intent = new Intent(getActivity(), ModalRegionChangeActivity.class);
                    // These literals must equal the mode and region keys ModalRegionChangeActivity
                    // reads in onCreate.
                    intent.putExtra("MODAL_MODE_EXTRA_KEY", "MODAL_MODE_EXTRA_EULA_ONLY");
                    intent.putExtra("MODAL_REGION_EXTRA_KEY", item.getRegion());
                    if (getParentFragment() != null) {
                        // When this fragment sits inside a parent fragment, the request is started
                        // from the parent so that its result is delivered there.
                        getParentFragment().startActivityForResult(intent, 1567);
                    } else {
                        getActivity().startActivityForResult(intent, 1567);
                    }
                    // Only the enter animation of the modal activity is used
                    getActivity().overridePendingTransition(ResourceIds.AnimRes.modalEnter, 0);
                }
            }
        }

        @Override
        protected void onSelectionChanged() {
            // Unlike onResume, this passes the launcher's current region to selectRegion.
            selectedPosition = selectRegion(LauncherManager.getInstance().getLauncher().getCurrentRegion(),
                    false);
            applySelection(selectedPosition);
        }

        /**
         * Transfer the region selection to the adapter.
         * @param position the selected position, -1 if none is selected
         */
        private void applySelection(int position) {
            if (position != -1) {
                RegionItem regionItem = adapter.getItem(position);
                // The compare ignores case, so "cn" and "CN" both count as China and turn the
                // adapter off.
                boolean isChina = regionItem != null &&
                        Locale.CHINA.getCountry().equalsIgnoreCase(regionItem.getCountryCode());
                adapter.setEnabled(!isChina);
            } else {
                adapter.setEnabled(true);
            }
        }
}
