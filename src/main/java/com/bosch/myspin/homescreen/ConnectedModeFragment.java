/*
 * Hosts the connected-mode launcher pages in a ConnectedModeViewPager and keeps the page indicator
 * and the host activity in step with the selected page. The adapter is built from the UiSettings
 * launcher apps when the view is created. The pager reports page changes back through
 * onPageSelected, and onResume jumps to the start page the host asks for. Focus requests from the
 * activity pass to the adapter, which forwards them to the page it currently holds as primary.
 */
package com.bosch.myspin.homescreen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.launchershared.indicator.VehicleLayoutPageIndicator;
import com.bosch.myspin.myspinui.UiSettings;

public class ConnectedModeFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private ConnectedModeViewPager viewPager;
    private HomeActivityCallback callback;
    private ConnectedPagerAdapter pagerAdapter;
    private VehicleLayoutPageIndicator pageIndicator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // callback is set only when the host implements HomeActivityCallback; otherwise an error
        // is logged and attaching continues.
        if (context instanceof HomeActivityCallback) {
            callback = (HomeActivityCallback) context;
        } else {
            Log.e("MySpin:ConnectedFrag", "The parent activity is not a LauncherBaseActivityConnectedCallback. This could crash the app!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        View view = layoutInflater.inflate(AppResources.layout.connected_mode, container, false);
        pagerAdapter = new ConnectedPagerAdapter(getChildFragmentManager(),
                getActivity(),
                UiSettings.getLauncherApps(getActivity()));
        viewPager = (ConnectedModeViewPager) view.findViewById(AppResources.id.view_pager);
        // A limit of count minus one keeps every page's fragment created at once; ViewPager raises
        // values below 1 to its default of 1.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
        pageIndicator = (VehicleLayoutPageIndicator) view.findViewById(AppResources.id.page_indicator);
        pageIndicator.setShowWidgetIndicator(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A negative start page from the host is clamped to 0; the pager itself mirrors the index
        // in right-to-left layouts.
        int pageIndex = Math.max(0, callback.getStartPage());
        viewPager.setCurrentItem(pageIndex, true);
        updateIndicator(pageIndex);
        callback.onPagerResumed();
    }

    @Override
    public void onDestroyView() {
        // The pager wraps each listener it is given, so this removal finds the registered wrapper
        // through the wrapper's equality on its delegate.
        viewPager.removeOnPageChangeListener(this);
        super.onDestroyView();
    }

    public int getCurrentPageIndex() {
        // Reports 0 until onCreateView has created the pager.
        return viewPager == null ? 0 : viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int position) {
        // position is already the logical page index, because the pager's listener wrapper mirrors
        // it in right-to-left layouts.
        updateIndicator(position);
        callback.onPageSelected(position);
    }

    public void setInitialFocus(int direction, int spinScreen, int index) {
        // Ignored until onCreateView has created the adapter.
        if (pagerAdapter != null) {
            pagerAdapter.selectPage(direction, spinScreen, index);
        }
    }

    private void updateIndicator(int position) {
        pageIndicator.update(pagerAdapter.getCount(), position);
    }

    void goBack(boolean fromDream) {
        int oldIndex = viewPager.getCurrentItem();
        // On the first page nothing happens; otherwise fromDream jumps to page 0 and a plain back
        // moves one page, so from page 3 it goes to 2.
        if (oldIndex > 0) {
            int newIndex;
            if (fromDream) {
                newIndex = 0;
            } else {
                newIndex = oldIndex - 1;
            }
            viewPager.setCurrentItem(newIndex);
        }
    }

    public void focusItem(int index) {
        pagerAdapter.focusItem(index);
    }

    int getRowOf(View currentFocused) {
        return pagerAdapter.getPositionOf(currentFocused);
    }

}
