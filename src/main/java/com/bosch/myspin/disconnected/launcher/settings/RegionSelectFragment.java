/*
 * Shows the region list inside ModalRegionChangeActivity without marking a current region. A
 * tapped region is passed on to the selection listener, which in that activity opens the EULA for
 * it.
 */
package com.bosch.myspin.disconnected.launcher.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.RegionListFragment;

public class RegionSelectFragment extends RegionListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.setBackgroundResource(ResourceIds.DrawableRes.regionListBackground);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        RegionListFragment.RegionItem item = adapter.getItem(position);

        // Nothing happens when no listener is set or the tapped row has no item.
        if (listener != null && item != null) {
            listener.onRegionSelected(item.getRegion());
        }
    }

    @Override
    protected void onSelectionChanged() {
        // No selection here, do nothing
    }
}
