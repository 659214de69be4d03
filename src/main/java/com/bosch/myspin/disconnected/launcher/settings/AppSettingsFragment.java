/*
 * Builds the app's settings menu as a list of text entries and opens a sub page when one is
 * tapped. The list is rebuilt by refreshList on each resume, whenever the controller listener
 * reports a change, and after the name order sub page reports a new order. buildItems decides
 * which entries appear: the default app entry, the country apps entry and the name order entry
 * each depend on their own service call. onItemClick matches the tapped entry by its localized
 * title to pick the sub page, so each entry title must stay unique.
 */
package com.bosch.myspin.disconnected.launcher.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.RegionWhitelistManager;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.disconnected.launcher.settings.webapplogin.WebAppLoginFragment;
import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.InfoFragment;
import com.bosch.myspin.keyboardlib.MetadataUtils;
import com.bosch.myspin.keyboardlib.PrivateMySpinController;
import com.bosch.myspin.keyboardlib.ServiceConfigException;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppRepository;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.myspinui.UiSettings;

import java.util.ArrayList;

/**
 * The entry point of the App Settings
 */
public class AppSettingsFragment extends LauncherBaseFragment implements AdapterView.OnItemClickListener,
        SettingsListener, PrivateMySpinController.ControllerListener {
    /**
     * Adapter holding the setting items
     */
    private SettingsAdapter adapter;
    /**
     * Context saved in onAttach; buildItems uses it to read the stored name order and load the
     * name order icon, so the list can only be built while the fragment is attached.
     */
    private Context context;

    /**
     * Boolean to keep track of adapter updating
     */
    private boolean updating;

    /**
     * Boolean to keep track of pending updates
     */
    private boolean refreshPending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        View rootView = inflater.inflate(ResourceIds.LayoutRes.fragmentAppSettings, container, false);

        SubPageHeaderView headerView = (SubPageHeaderView) rootView.findViewById(ResourceIds.IdRes.subPageHeader);
        headerView.setNavigationHost(navigationHost);
        headerView.setTitle(getString(ResourceIds.StringRes.appSettingsTitle, getString(ResourceIds.StringRes.appName)));

        // The adapter starts empty; it is filled by refreshList in onResume, which runs after this
        // view exists.
        adapter = new SettingsAdapter(getActivity(), ResourceIds.LayoutRes.settingsListItem);

        ListView listView = (ListView) rootView.findViewById(ResourceIds.IdRes.settingsList);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        // An empty footer view is added after the items.
        listView.addFooterView(new View(getActivity()));

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Registered for the whole attach period so onChanged can rebuild the list; onDetach
        // removes it again, so both calls must stay paired.
        ControllerAccess.getPrivateController().addListener(this);
    }

    @Override
    public void onDetach() {
        ControllerAccess.getPrivateController().removeListener(this);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * Method called when the list of Settings needs to be updated. It recalculates the
     * list items and adds them to the Settings adapter. A refresh requested while
     * updating is run once the current update is done.
     */
    private synchronized void refreshList() {
        // A request that arrives while a rebuild is running, for example a listener callback fired
        // from inside buildItems, only sets refreshPending; any number of such requests collapse
        // into one extra rebuild.
        if (!updating) {
            updating = true;
            // The adapter is null until onCreateView has run, so a change reported between
            // onAttach and view creation clears the updating state and does nothing else.
            if (adapter != null) {
                adapter.clear();
                adapter.addAll(buildItems());
            }
            // The flag is cleared before the pending check so that the recursive call below runs a
            // real rebuild instead of setting refreshPending again.
            updating = false;
            if (refreshPending) {
                refreshPending = false;
                refreshList();
            }
        } else {
            refreshPending = true;
        }
    }

    /**
     * Creates SettingsItem list for the Settings list View for AppSettings
     *
     * @return SettingsItem list
     */
    private ArrayList<SettingsItem.TextItem> buildItems() {
        ArrayList<SettingsItem.TextItem> items = new ArrayList<>();
        try {
            // The default app entry shows the name of the stored default app, or the "no default
            // app" text when none is stored or its title cannot be resolved.
            String title = getResources().getString(ResourceIds.StringRes.defaultAppTitle);
            String description = getNameOrDefault(LauncherManager.getInstance().getLauncher().getPreferences().findApp(),
                    getResources().getString(ResourceIds.StringRes.noDefaultApp));
            SettingsItem.TextItem defaultItem = new SettingsItem.TextItem(title, description);
            items.add(defaultItem);
        } catch (ServiceConfigException e) {
            // skip the default app entry
        }
        try {
            // The country apps entry is shown only when the running app list is not empty; its
            // description is left blank.
            if (!LauncherManager.getInstance().getLauncher().getAppList().getRunningApps().isEmpty()) {
                //there are region/country specific apps -> show entry point
                String title = getResources().getString(ResourceIds.StringRes.countryAppsTitle);
                SettingsItem.TextItem countryItem = new SettingsItem.TextItem(title, "");
                items.add(countryItem);
            }
        } catch (WrappedKeyboardException e) {
            // If the app list cannot be read, the country apps entry is left out and only a
            // warning is logged.
            Log.w("mySPIN:AppSettingsFrag", "Region not set, but trying to access the app list.");
        }

        // Without a repository no name order entry is added, so the list can hold zero, one or two
        // text entries and nothing more.
        AppRepository appRepository = RegionWhitelistManager.getInstance().getLauncherService();
        if (appRepository != null) {
            for (AppInfo info : appRepository.getUpdatableApps()) {
                // A name order entry is added for each updatable app whose description matches
                // this identifier, ignoring case.
                if (info.getDescription().equalsIgnoreCase("com.bosch.myspin.contacts")) {
                    String title = getResources().getString(ResourceIds.StringRes.nameOrderTitle);
                    String helper = getResources().getString(ResourceIds.StringRes.nameOrderHelper);
                    // The array index follows the stored order: FIRSTNAME_LASTNAME selects index 0
                    // and any other value selects index 1, the same order NameOrderFragment uses
                    // for its list positions.
                    String description = getResources().getStringArray(ResourceIds.ArrayRes.nameOrders)[
                            UiSettings.getNameOrder(context).equals(UiSettings.NameOrder.FIRSTNAME_LASTNAME) ? 0 : 1];

                    final Drawable icon = ContextCompat.getDrawable(context, ResourceIds.DrawableRes.nameOrderIcon);
                    final SettingsItem.IconItem nameOrderItem = new SettingsItem.IconItem(title, description, helper, icon);
                    items.add(nameOrderItem);
                }
            }
        }
        return items;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        SettingsItem.TextItem selectedItem = adapter.getItem(i);
        if (selectedItem != null) {
            // Entries are told apart by comparing titles with the same string resources used in
            // buildItems, so a title change must be made in both places.
            if (selectedItem.getTitle().equals(getString(ResourceIds.StringRes.nameOrderTitle))) {
                NameOrderFragment fragment = new NameOrderFragment();
                fragment.setNavigationHost(navigationHost);
                fragment.setListener(this);
                // The name order page gets this fragment as its listener, so choosing an order
                // calls onNameOrderChanged and the description here is updated.
                navigationHost.showSubPage(fragment, true);
            } else if (selectedItem.getTitle().equals(getString(ResourceIds.StringRes.defaultAppTitle))) {
                InfoFragment fragment = new InfoFragment();
                fragment.setNavigationHost(navigationHost);
                navigationHost.showSubPage(fragment, true);
            } else if (selectedItem.getTitle().equals(getString(ResourceIds.StringRes.countryAppsTitle))) {
                // Login fragment
                WebAppLoginFragment fragment = new WebAppLoginFragment();
                fragment.setNavigationHost(navigationHost);
                navigationHost.showSubPage(fragment, true);
            }
        }
    }

    /**
     * Returns the localized name of an {@link AppInfo} object or the default value
     * if name cannot be found
     *
     * @param appInfo the app info to get the name of
     * @param backup  the fallback value in case the name cannot be resolved
     * @return the app name
     */
    private String getNameOrDefault(AppInfo appInfo, String backup) {
        // Returns backup when appInfo is null or when resolveTitle yields null; a resolved title,
        // even an empty one, is returned as it is.
        String name = appInfo != null ? MetadataUtils.resolveTitle(appInfo.getMetadata(), appInfo.getPackageName())
                : null;
        return name != null ? name : backup;
    }

    @Override
    public void onNameOrderChanged() {
        refreshList();
    }

    /**
     * The list has to be refreshed if the {@link PrivateMySpinController} changed.
     */
    @Override
    public void onChanged() {
        refreshList();
    }

}
