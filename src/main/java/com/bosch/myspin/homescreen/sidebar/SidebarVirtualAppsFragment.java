/*
 * Shows a vertical column of launch icons for the virtual apps named in a resource string array.
 * Each time the fragment starts, init rebuilds the column. It maps the launcher registry's virtual
 * apps by description. For each array entry with a match, in array order, it adds one equally
 * weighted icon. It then sets the weight sum to the number of matches. Tapping an icon launches
 * the app it carries as its tag.
 */
package com.bosch.myspin.homescreen.sidebar;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bosch.myspin.homescreen.HomeActivityCallback;
import com.bosch.myspin.keyboardlib.AppIconProvider;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.LauncherManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This {@link Fragment} contains the implementation of the predefined virtual apps
 * that are shown in the sidebar.
 */
public class SidebarVirtualAppsFragment extends Fragment implements View.OnClickListener {
    /**
     * Represents the root view of the fragment and contains the logic to arrange the
     * icons inside it.
     */
    private LinearLayout linearLayout;

    /** ConnectedActivityCallback reference to the activity holding this fragment */
    private HomeActivityCallback connectedActivityCallback;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The root is created empty here; init later sets its orientation, background and
        // children, which works because onStart runs after this view exists.
        linearLayout = new LinearLayout(getActivity());
        return linearLayout;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityCallback) {
            // The callback is only checked for null before launching an app; the fragment does not
            // otherwise call it.
            connectedActivityCallback = (HomeActivityCallback) context;
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // From Android M on, the Context overload already sets the callback, so this overload only
        // does so on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (activity instanceof HomeActivityCallback) {
                connectedActivityCallback = (HomeActivityCallback) activity;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // init clears the old children first, so repeated starts do not stack duplicate icons.
        init();
    }

    private void init() {
        // Remove all child views.
        linearLayout.removeAllViews();
        linearLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), AppResources.color.sidebar_background));

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Gather defined apps info.
        final String[] defaultAppsPackageNames = getActivity().getResources().getStringArray(AppResources.array.sidebar_virtual_apps);

        // Create a map to store the ids and app description
        final Map<CharSequence, AppInfo> appsInfoMap = new HashMap<>();
        // If the registry throws, the map stays empty, no icons are added and the weight sum
        // becomes 0.
        try {
            for (AppInfo app : LauncherManager.getInstance().getLauncher().getAppRegistry().getVirtualApps()) {
                appsInfoMap.put(app.getDescription(), app);
            }
        } catch (WrappedKeyboardException e) {
            Log.e("MS-UI:SidebarVirtual", "Apps could not be get: " + e.getMessage());
        }
        int effectiveAppsCount = 0;
        for (String packageName : defaultAppsPackageNames) {
            final ImageView appImageView = getNewImageView();
            // Array entries are matched against the app descriptions used as map keys; an entry
            // without a match adds no icon, so later icons move up.
            final AppInfo newApp = appsInfoMap.get(packageName);
            if (newApp != null) {
                effectiveAppsCount++;
                appImageView.setImageDrawable(AppIconProvider.getDefaultIcon(newApp, getActivity()));
                appImageView.setTag(newApp);
                appImageView.setOnClickListener(this);
                appImageView.setFocusable(false);
                linearLayout.addView(appImageView);
            }
        }
        // Each added icon has weight 1, so with three matches the weight sum is 3 and each icon
        // gets one third of the column's spare height.
        linearLayout.setWeightSum(effectiveAppsCount);
    }

    private ImageView getNewImageView() {
        final ImageView appImageView = new ImageView(getActivity());
        // The padding comes from a dimension resource and is applied on all four sides.
        final int padding = (int) getResources().getDimension(AppResources.dimen.sidebar_icon_padding);
        appImageView.setPadding(padding, padding, padding, padding);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // MATCH_PARENT width with weight 1 spreads the icons evenly along the vertical axis.
        params.weight = 1;
        appImageView.setLayoutParams(params);
        return appImageView;
    }

    @Override
    public void onClick(final View view) {
        // Only views carrying an AppInfo tag launch anything, and only while an activity
        // implementing HomeActivityCallback is attached.
        if (view.getTag() instanceof AppInfo && connectedActivityCallback != null) {
            final AppInfo app = (AppInfo) view.getTag();
            LauncherManager.getInstance().getLauncher().launchApp(app);
        }
    }
}
