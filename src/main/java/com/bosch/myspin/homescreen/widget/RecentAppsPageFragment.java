package com.bosch.myspin.homescreen.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.homescreen.AppGridLayout;
import com.bosch.myspin.homescreen.AppItemUtils;
import com.bosch.myspin.homescreen.HomeActivityCallback;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.HomeWidget;
import com.bosch.myspin.keyboardlib.ProfileStore;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.LauncherManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Widget page of the home pager: one cell per registered {@link HomeWidget}, each showing the
 * recently used app of its rank. Cells without an app stay empty.
 */
public class RecentAppsPageFragment extends Fragment implements View.OnClickListener {

    private HomeActivityCallback callback;
    private AppGridLayout gridLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.layout.launch_page, container, false);
        gridLayout = (AppGridLayout) root.findViewById(AppResources.id.app_grid);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityCallback) {
            callback = (HomeActivityCallback) context;
        } else {
            Log.e("MySpin:RecentAppsPage", "The parent activity is not a HomeActivityCallback.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start, since the recent apps change with every launch.
        populatePage();
    }

    private void populatePage() {
        gridLayout.removeAllViews();
        final ProfileStore profileStore = ProfileStore.getInstance(getActivity());
        final List<String> recentApps = profileStore.getRecentApps();

        // Stored ids are app descriptions.
        final Map<CharSequence, AppInfo> appsById = new HashMap<>();
        try {
            for (AppInfo app : LauncherManager.getInstance().getLauncher().getAppRegistry().getAllApps()) {
                appsById.put(app.getDescription(), app);
            }
        } catch (WrappedKeyboardException e) {
            Log.e("MySpin:RecentAppsPage", "Apps could not be get: " + e.getMessage());
        }

        final int cellCount = gridLayout.getRows() * gridLayout.getColumns();
        final List<HomeWidget> widgets = WidgetManager.getInstance().getWidgets();
        for (int cell = 0; cell < cellCount; cell++) {
            AppInfo app = null;
            if (cell < widgets.size()) {
                // The most recent app is the last stored one.
                int recentIndex = recentApps.size() - 1 - widgets.get(cell).getPosition();
                if (recentIndex >= 0) {
                    app = appsById.get(recentApps.get(recentIndex));
                }
            }
            View view;
            if (app != null && app.isInstalled()) {
                view = AppItemUtils.createAppView(getActivity(), app, getContext());
                view.setOnClickListener(this);
                view.setTag(app);
                view.setFocusable(true);
            } else {
                // Empty cells keep the grid shape while focus skips them.
                view = new View(getContext());
                view.setFocusable(false);
            }
            gridLayout.addView(view);
        }
        // Posted so the focus path is built after the views just added.
        gridLayout.post(new Runnable() {
            @Override
            public void run() {
                gridLayout.setupFocusPath();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof AppInfo) {
            AppInfo app = (AppInfo) v.getTag();
            if (callback != null) {
                callback.onAppSelected(gridLayout.getIndexOfElement(v));
            }
            LauncherManager.getInstance().getLauncher().launchApp(app);
        }
    }

    /**
     * Focuses the cell of the given index, or the first cell for -1.
     */
    public void focusItem(int index) {
        if (index != -1) {
            gridLayout.focusByIndex(index);
        } else {
            setInitialFocus(View.FOCUS_FORWARD, View.FOCUS_FORWARD, -1);
        }
    }

    /**
     * Returns the grid row of the view, or -1 if it is not a cell of this page.
     */
    public int getRowOf(View view) {
        return gridLayout.getRowOfElement(view);
    }

    /**
     * Sets the first focus of the page when focus enters it from the given direction.
     */
    public void setInitialFocus(int direction, int focusTarget, int row) {
        if (gridLayout != null) {
            gridLayout.setInitialFocus(direction, focusTarget, row);
        }
    }
}
