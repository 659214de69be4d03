/*
 * Second setup page: an inflated list of permission rows, each a PermissionRequestView. When the
 * wizard reports a region change, the page collects the region's apps by package name and asks
 * PermissionRequester for the permissions still missing. The system's answer comes back to
 * onRequestPermissionsResult, which hands it to every row and then tells setupListener whether all
 * location permissions are granted. Rows get this fragment in onResume, so they can start requests
 * through it.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.PermissionChecker;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.PermissionGroups;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.PermissionRequestView;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.PermissionRequester;
import com.bosch.myspin.keyboardlib.AppConfig;
import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.LauncherManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Setup step two: one row per permission group. A region change requests the permissions the
 * region's apps need; the wizard goes on once the location permission is granted.
 */
public class StepTwoFragment extends SetupPageFragment {

    private final List<PermissionRequestView> permissionViews = new ArrayList<>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_permissions, container, false);
        final ViewGroup list = (ViewGroup) view.findViewById(R.id.permissionList);
        // onCreateView can run again for a new view, and clearing drops the rows of the old one.
        // Only direct children of permissionList are found, so a row nested deeper gets no
        // results.
        permissionViews.clear();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof PermissionRequestView) {
                permissionViews.add((PermissionRequestView) list.getChildAt(i));
            }
        }
        // The camera row is only hidden: it stays in permissionViews and still gets results.
        if (!AppConfig.getInstance().isCameraEnabled()) {
            view.findViewById(R.id.cameraPermission).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (final PermissionRequestView permissionView : permissionViews) {
            permissionView.setFragment(this);
        }
    }

    /**
     * The region changed: requests the permissions of the region's apps.
     */
    public void onRegionChanged() {
        // The map is keyed by package name, so for two apps with the same package the last one
        // stays. If the app list can't be read, the request still runs with the apps put in so
        // far, possibly none.
        final Map<String, AppInfo> features = new HashMap<>();
        try {
            for (final AppInfo app : LauncherManager.getInstance().getLauncher().getAppList().getAllApps()) {
                features.put(app.getPackageName(), app);
            }
        } catch (final WrappedKeyboardException e) {
            MySpinLogger.logWarning(MySpinLogger.LogCategory.UI, "StepTwoFragment: no app list for the region", e);
        }
        PermissionRequester.requestMissingPermissions(this, features);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        for (final PermissionRequestView permissionView : permissionViews) {
            permissionView.onPermissionsResult(requestCode, permissions, grantResults);
        }
        // getContext is null once the fragment is detached, and the report is then skipped.
        if (setupListener != null && getContext() != null) {
            setupListener.onPermissionResult(
                    PermissionChecker.areGranted(getContext(), PermissionGroups.locationPermissions));
        }
    }
}
