/*
 * Builds the "About" page of the main menu and opens its four sub-pages. onCreateView fills a list
 * with four text entries, and onItemClick maps the tapped position back to a fragment, which it
 * hands to the shared navigation host. The order of the adapter entries and the cases of the
 * switch must stay aligned. As a menu item, it returns itself as its fragment, so every use of the
 * menu entry shares this one instance.
 */
package com.bosch.myspin.keyboardlib;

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
import com.bosch.myspin.disconnected.launcher.settings.SettingsAdapter;
import com.bosch.myspin.disconnected.launcher.settings.SettingsItem;

/**
 * Main menu page "About": the app description, privacy, legal notice and the information page
 * with all documents.
 */
public class AboutFragment extends LauncherBaseFragment implements MenuItem, AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout must contain the sub-page header and the settings list, because both are
        // looked up by id and cast without a null check.
        final View rootView = inflater.inflate(ResourceIds.LayoutRes.fragmentAppSettings, container, false);
        final SubPageHeaderView headerView = (SubPageHeaderView) rootView.findViewById(ResourceIds.IdRes.subPageHeader);
        // The header gets the same navigation host as this page, so it can navigate from the
        // header.
        headerView.setNavigationHost(navigationHost);
        headerView.setTitle(getString(R.string.aboutTitle));
        final SettingsAdapter adapter = new SettingsAdapter(getActivity(), ResourceIds.LayoutRes.settingsListItem);
        // The first three entries have an empty description; only the information entry shows a
        // second line.
        adapter.add(new SettingsItem.TextItem(getString(R.string.app_description_title), ""));
        adapter.add(new SettingsItem.TextItem(getString(R.string.privacy_title), ""));
        adapter.add(new SettingsItem.TextItem(getString(R.string.legal_notice_title), ""));
        adapter.add(new SettingsItem.TextItem(getString(R.string.informationTitle), getString(R.string.informationDescription)));
        final ListView listView = (ListView) rootView.findViewById(ResourceIds.IdRes.settingsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * Position is the index of the entry as added in onCreateView: 0 description, 1 privacy, 2
     * legal notice, 3 information.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final LauncherBaseFragment page;
        switch (position) {
            case 0:
                page = new AppDescriptionFragment();
                break;
            case 1:
                page = new PrivacyFragment();
                break;
            case 2:
                page = new LegalNoticeFragment();
                break;
            // Position 3, and any index beyond the four entries, opens the information page.
            default:
                page = new InformationFragment();
                break;
        }
        // The sub-page needs the host before it is shown, so it can navigate on from there.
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
        return context.getString(R.string.aboutTitle);
    }

    @Override
    public int getMenuId() {
        return 47806;
    }

    /**
     * Always returns this same instance, not a new fragment for each call.
     */
    @Override
    public Fragment createFragment(final Context context) {
        return this;
    }

    @Override
    public Drawable getIcon(final Context context) {
        return ContextCompat.getDrawable(context, ResourceIds.DrawableRes.list_divider);
    }
}
