/*
 * Builds the settings menu page: the view gets a sub page header wired to the navigation host and
 * a list backed by a SettingsAdapter, with one text row per settings page. The keyboards row
 * appears only when the app config enables keyboards. Tapping a row makes onItemClick map the
 * row's title back to a page fragment and hand it to the navigation host as a sub page. The
 * MenuItem methods describe the launcher menu entry and return this same fragment as its page.
 */
package com.bosch.myspin.disconnected.launcher.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.disconnected.launcher.settings.webapplogin.WebAppLoginFragment;
import com.bosch.myspin.keyboardlib.AppConfig;
import com.bosch.myspin.keyboardlib.MenuItem;

/**
 * Main menu page "Settings": the list of the settings pages (region, keyboards, app settings,
 * accounts).
 */
public class SettingsFragment extends LauncherBaseFragment implements MenuItem, AdapterView.OnItemClickListener {

    /**
     * Created in onCreateView and read by onItemClick to look up the tapped row, so clicks depend
     * on the view having been created.
     */
    private SettingsAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(ResourceIds.LayoutRes.fragmentAppSettings, container, false);
        final SubPageHeaderView headerView = (SubPageHeaderView) rootView.findViewById(ResourceIds.IdRes.subPageHeader);
        headerView.setNavigationHost(navigationHost);
        headerView.setTitle(getString(R.string.settingsMenuTitle));
        // Rows are added in the order region, keyboards, app settings, accounts. Because the
        // keyboards row is optional, a row's position is not fixed, which is why clicks are
        // resolved by title.
        adapter = new SettingsAdapter(getActivity(), ResourceIds.LayoutRes.settingsListItem);
        adapter.add(new SettingsItem.TextItem(getString(ResourceIds.StringRes.regionTitle),
                getString(R.string.regionDescription)));
        if (AppConfig.getInstance().isKeyboardEnabled()) {
            adapter.add(new SettingsItem.TextItem(getString(R.string.keyboardsTitle),
                    getString(R.string.keyboardsDescription)));
        }
        // This title is formatted with the app name and has an empty description. No branch in
        // onItemClick matches it, so it reaches the final else.
        adapter.add(new SettingsItem.TextItem(getString(ResourceIds.StringRes.appSettingsTitle,
                getString(ResourceIds.StringRes.appName)), ""));
        adapter.add(new SettingsItem.TextItem(getString(ResourceIds.StringRes.web_app_login_title),
                getString(R.string.accountsDescription)));
        final ListView listView = (ListView) rootView.findViewById(ResourceIds.IdRes.settingsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Each title is compared with the same string resource used when the row was built. For
        // example, with keyboards disabled, position 1 is the app settings row and falls through
        // to AppSettingsFragment.
        final String title = adapter.getItem(position).getTitle();
        final LauncherBaseFragment page;
        if (title.equals(getString(ResourceIds.StringRes.regionTitle))) {
            page = new RegionFragment();
        } else if (title.equals(getString(R.string.keyboardsTitle))) {
            page = new KeyboardsFragment();
        } else if (title.equals(getString(ResourceIds.StringRes.web_app_login_title))) {
            page = new WebAppLoginFragment();
        } else {
            page = new AppSettingsFragment();
        }
        // The new page gets this fragment's navigation host before it is handed to that host.
        page.setNavigationHost(navigationHost);
        navigationHost.showSubPage(page, true);
    }

    @Override
    public boolean hasBadge(final Context context) {
        return false;
    }

    @Override
    public Intent createIntent(final Context context) {
        return null;
    }

    @Override
    public String getTitle(final Context context) {
        return context.getString(R.string.settingsMenuTitle);
    }

    @Override
    public int getMenuId() {
        return 47806;
    }

    @Override
    public Fragment createFragment(final Context context) {
        // Returns this instance, so every call hands back the same fragment.
        return this;
    }

    @Override
    public Drawable getIcon(final Context context) {
        return ContextCompat.getDrawable(context, ResourceIds.DrawableRes.nameOrderIcon);
    }
}
