/*
 * Builds the default app settings page: a header wired to the navigation host and a one-row list
 * naming the launcher's default app, or a placeholder. The name is resolved once when the view is
 * created, so a later change of the default app shows only after the view is rebuilt.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.disconnected.launcher.settings.SettingsAdapter;
import com.bosch.myspin.disconnected.launcher.settings.SettingsItem;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.LauncherManager;

/**
 * Default app page: the app that starts on the vehicle display when the vehicle connects.
 */
public class InfoFragment extends LauncherBaseFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(ResourceIds.LayoutRes.fragmentAppSettings, container, false);
        final SubPageHeaderView headerView = (SubPageHeaderView) rootView.findViewById(ResourceIds.IdRes.subPageHeader);
        headerView.setNavigationHost(navigationHost);
        headerView.setTitle(getString(ResourceIds.StringRes.defaultAppTitle));
        // The placeholder stays when no default app is set or when reading the launcher
        // preferences fails.
        String name = getString(ResourceIds.StringRes.noDefaultApp);
        try {
            final AppInfo defaultApp = LauncherManager.getInstance().getLauncher().getPreferences().findApp();
            if (defaultApp != null) {
                // resolveTitle gets both the metadata and the package name to build the shown
                // title.
                name = MetadataUtils.resolveTitle(defaultApp.getMetadata(), defaultApp.getPackageName());
            }
        } catch (final ServiceConfigException e) {
            // A configuration failure is logged as a warning and the page still shows, with the
            // placeholder.
            MySpinLogger.logWarning(MySpinLogger.LogCategory.UI, "InfoFragment: no default app", e);
        }
        // The adapter holds a single text item: the name together with the fixed description.
        final SettingsAdapter adapter = new SettingsAdapter(getActivity(), ResourceIds.LayoutRes.settingsListItem);
        adapter.add(new SettingsItem.TextItem(name, getString(R.string.defaultAppDescription)));
        ((ListView) rootView.findViewById(ResourceIds.IdRes.settingsList)).setAdapter(adapter);
        return rootView;
    }
}
