/*
 * Fills one page of the launch grid with app tiles and passes focus requests on to the grid.
 * onCreateView reads the page index from the arguments and takes that page's slice of the stored
 * app list. It adds a tile for each app and a blank, unfocusable view for each empty slot.
 * Clicking a tile reports its grid position to the host activity and launches the app through the
 * launcher.
 */
package com.bosch.myspin.homescreen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.ProfileStore;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.LauncherManager;

import java.util.List;

public class LaunchPageFragment extends Fragment implements View.OnClickListener {

    private HomeActivityCallback callback;
    private AppGridLayout gridLayout;
    private boolean settingEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(AppResources.layout.launch_page, container, false);
        gridLayout = (AppGridLayout) root.findViewById(AppResources.id.app_grid);
        settingEnabled = ProfileStore.getInstance(getActivity()).isSettingEnabled();
        // A page created without arguments gets no tiles, since the page index comes from them.
        if (getArguments() != null) {
            populatePage();
        }
        return root;
    }

    private void populatePage() {
        if (gridLayout == null) {
            return;
        }
        gridLayout.removeAllViews();
        // pageItems pads the slice with nulls, so it holds exactly maxCount entries and every grid
        // cell receives a view.
        int maxCount = gridLayout.getRows() * gridLayout.getColumns();
        // get sublist for icon list.
        List<AppInfo> subList = AppItemUtils.pageItems(ProfileStore.getInstance(getActivity()).getApps(),
                getArguments().getInt("page_index"),
                maxCount);
        for (int counter = 0; counter < maxCount; counter++) {
            AppInfo app = subList.get(counter);
            View view;
            if (app != null) {
                view = AppItemUtils.createAppView(getActivity(), app, getContext());
                view.setOnClickListener(this);
                // The tag carries the AppInfo that onClick reads back to launch the app.
                view.setTag(app);
                view.setFocusable(true);
            } else {
                // Empty slots still get a placeholder view so the tiles after them keep their grid
                // positions, and it is not focusable so focus never lands on it.
                view = new View(getContext());
                view.setFocusable(false);
            }
            gridLayout.addView(view);
        }
        // The focus path is built in a posted runnable, so it runs after populatePage returns and
        // every cell has been added.
        gridLayout.post(new Runnable() {
            @Override
            public void run() {
                gridLayout.setupFocusPath();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityCallback) {
            callback = (HomeActivityCallback) context;
        } else {
            Log.e("MySpin:LaunchPageFrag", "The parent activity is not a LauncherBaseActivityConnectedCallback. This could crash the app!");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof AppInfo) {
            AppInfo app = (AppInfo) v.getTag();
            // The tile's grid index is reported to the host before the launch is started.
            callback.onAppSelected(gridLayout.getIndexOfElement(v));
            LauncherManager.getInstance().getLauncher().launchApp(app);
        }
    }

    public void focusItem(int index) {
        // An index of -1 means there is no stored item; focus then falls back to the grid's
        // initial focus with FOCUS_FORWARD.
        if (index != -1) {
            gridLayout.focusByIndex(index);
        } else {
            setInitialFocus(View.FOCUS_FORWARD, View.FOCUS_FORWARD, -1);
        }
    }

    public int getRowOf(View view) {
        return gridLayout.getRowOfElement(view);
    }

    public void setInitialFocus(int direction, int focusFromDream, int index) {
        // Calls made before onCreateView has created the grid are ignored.
        if (gridLayout != null) {
            gridLayout.setInitialFocus(direction, focusFromDream, index);
        }
    }
}
