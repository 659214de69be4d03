package com.bosch.myspin.homescreen.sidebar;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bosch.myspin.homescreen.HomeActivityCallback;
import com.bosch.myspin.keyboardlib.AppIconProvider;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.ProfileStore;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.LauncherManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This {@link Fragment} contains the implementation of the recent apps that are shown in the sidebar.
 * The ids of the recent apps are read from the profile store and the icons are loaded with these ids.
 */
public class SidebarRecentAppsFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from layout attributes in onInflate(), defaulting to 2 rows and 1 column; both are
     * needed before onCreateView() builds the grid.
     */
    private int rows;
    private int cols;

    /** ConnectedActivityCallback reference to the activity holding this fragment */
    private HomeActivityCallback connectedActivityCallback;

    /**
     * Represents the root view of the fragment and contains the logic to arrange the
     * fixed number of icons inside it.
     */
    private SimpleGridLayout simpleGridLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        simpleGridLayout = new SimpleGridLayout(getActivity());
        simpleGridLayout.setRows(rows);
        simpleGridLayout.setColumns(cols);
        return simpleGridLayout;
    }

    @Override
    public void onInflate(final Context context, final AttributeSet attrs, final Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.styleable.SidebarRecentAppsFragment);
            rows = typedArray.getInt(AppResources.styleable.SidebarRecentAppsFragment_rows, 2);
            cols = typedArray.getInt(AppResources.styleable.SidebarRecentAppsFragment_columns, 1);
            typedArray.recycle();
        }
    }

    @Override
    public void onInflate(final Activity activity, final AttributeSet attrs, final Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        // Pre-M platforms only call this overload; on M and later the Context overload has already
        // read the attributes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && attrs != null) {
            TypedArray typedArray = activity.obtainStyledAttributes(attrs, AppResources.styleable.SidebarRecentAppsFragment);
            rows = typedArray.getInt(AppResources.styleable.SidebarRecentAppsFragment_rows, 2);
            cols = typedArray.getInt(AppResources.styleable.SidebarRecentAppsFragment_columns, 1);
            typedArray.recycle();
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityCallback) {
            connectedActivityCallback = (HomeActivityCallback) context;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Same split as onInflate(): before M only this overload sets the callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (activity instanceof HomeActivityCallback) {
                connectedActivityCallback = (HomeActivityCallback) activity;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start so changes to the stored recent apps made while stopped are
        // shown.
        init();
    }

    private void init() {
        // Remove all child views.
        simpleGridLayout.removeAllViews();
        simpleGridLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), AppResources.color.sidebar_background));

        final ProfileStore profileState = ProfileStore.getInstance(getActivity());

        // Gather stored apps.
        List<String> mostRecentAppsList = profileState.getRecentApps();
        final int mostRecentAppsSize = mostRecentAppsList.size();

        // Gather optimal number of apps.
        final int numberAppsToShow = simpleGridLayout.getRows() * simpleGridLayout.getColumns();

        // Create a map to store ids and app description
        final Map<CharSequence, AppInfo> appsInfoMap = new HashMap<>();
        // Apps are keyed by description and looked up with stored ids. On failure the map stays
        // empty and no stored id matches.
        try {
            final List<AppInfo> allApps = LauncherManager.getInstance().getLauncher().getAppRegistry().getAllApps();
            for (AppInfo app : allApps) {
                appsInfoMap.put(app.getDescription(), app);
            }
        } catch (WrappedKeyboardException e) {
            Log.e("MS-UI:SidebarRecents", "Apps could not be get: " + e.getMessage());
        }

        // Add as many apps needed from the stored ones.
        int appsAdded = 0;
        // i counts stored entries checked, not icons added. With 2 slots and stored [a, b, c]
        // where c is uninstalled, c and b are checked, b is shown and one slot stays empty.
        for (int i = 0; i < mostRecentAppsSize && i < numberAppsToShow; i++) {
            // Start reading from the end so that the most recent apps come first.
            // Search for the app associated to this id.
            String packageName = mostRecentAppsList.get(mostRecentAppsSize - 1 - i);
            final AppInfo newApp = appsInfoMap.get(packageName);
            if (newApp != null && newApp.isInstalled()) {
                // Add the app only if it exists and it is installed.
                appsAdded++;
                final ImageView recentAppImageView = new ImageView(getActivity());
                final int padding = (int) getResources().getDimension(AppResources.dimen.sidebar_icon_padding);
                recentAppImageView.setPadding(padding, padding, padding, padding);
                recentAppImageView.setImageDrawable(AppIconProvider.getAppIcon(newApp, getActivity()));
                recentAppImageView.setTag(newApp);
                recentAppImageView.setOnClickListener(this);
                // Not focusable, so key navigation does not move into the sidebar; clicks still
                // work.
                recentAppImageView.setFocusable(false);
                simpleGridLayout.addView(recentAppImageView);
            } else {
                // Ids with no matching app or no installation are dropped from the stored recents.
                profileState.removeRecentApp(packageName);
            }
        }

        // Add empty image views so that we fill all available space.
        while (appsAdded < numberAppsToShow) {
            final ImageView recentAppImageView = new ImageView(getActivity());
            recentAppImageView.setBackground(ContextCompat.getDrawable(getActivity(), AppResources.drawable.sidebar_empty_slot));
            // The placeholder image only appears in the first slot, and only when no recent app
            // was added.
            if (appsAdded == 0) {
                final Drawable drawable = ContextCompat.getDrawable(getActivity(), AppResources.drawable.sidebar_placeholder);
                // Alpha is out of 255, so 76 is about 30% opacity.
                drawable.setAlpha(76);
                recentAppImageView.setImageDrawable(drawable);
            }
            simpleGridLayout.addView(recentAppImageView);
            appsAdded++;
        }
    }

    @Override
    public void onClick(final View view) {
        // A launch needs both an AppInfo tag and a host activity implementing
        // HomeActivityCallback; the callback itself is not called.
        if (view.getTag() instanceof AppInfo && connectedActivityCallback != null) {
            final AppInfo app = (AppInfo) view.getTag();
            LauncherManager.getInstance().getLauncher().launchApp(app);
        }
    }
}
