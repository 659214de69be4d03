/*
 * Fills the widget page of the home pager on each start. It maps the launcher's registered apps by
 * description, then walks the grid cells, pairing cell i with the i-th registered widget and
 * picking the recent app at that widget's rank from the profile store. Cells with an installed app
 * get a focusable app view with this fragment as click listener and the AppInfo as tag. All other
 * cells get a blank, unfocusable View. After the views are added, the grid's focus path is
 * rebuilt.
 */
package com.bosch.myspin.homescreen.widget;

import android.util.Log;
import android.view.View;

import com.bosch.myspin.homescreen.AppGridLayout;
import com.bosch.myspin.homescreen.AppItemUtils;
import com.bosch.myspin.homescreen.LaunchPageFragment;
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
 * recently used app of its rank. Cells without an app stay empty. Launch by tap and focus work as
 * on the app pages.
 */
public class RecentAppsPageFragment extends LaunchPageFragment {

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start, since the recent apps change with every launch.
        populatePage();
    }

    private void populatePage() {
        final AppGridLayout gridLayout = (AppGridLayout) getView().findViewById(AppResources.id.app_grid);
        // Cleared first because populatePage runs on every start; without this the cells would be
        // appended a second time.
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
            // On failure the map stays empty, so every cell is left blank instead of the page
            // failing.
            Log.e("MySpin:RecentAppsPage", "Apps could not be get: " + e.getMessage());
        }

        // Widgets beyond the grid's cell count are never shown, and cells beyond the widget count
        // stay blank.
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
}
