/*
 * Shows the keyboards that are both available in the launcher and listed in the app config
 * whitelist, sorted by name, as a checkable list. Keyboards stored as preferred are checked when
 * the view is created, and every tap saves the full set of checked keyboards back to the launcher
 * settings. The click handler keeps at least one keyboard checked and warns when a keyboard that
 * is not installed gets checked. A successful save also raises the keyboards changed flag in
 * AppSettings.
 */
package com.bosch.myspin.disconnected.launcher.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.keyboardlib.AppConfig;
import com.bosch.myspin.keyboardlib.NewsException;
import com.bosch.myspin.keyboardlib.NotificationBar;
import com.bosch.myspin.launcherlib.KeyboardInfo;
import com.bosch.myspin.launcherlib.LauncherManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * All supported keyboards are shown in a list and can be switched on or off
 * on user interaction.
 */
public class KeyboardsFragment extends LauncherBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * ListView implementation
     */
    private ListView listView;

    /**
     * Root view
     */
    private ViewGroup rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(ResourceIds.LayoutRes.fragmentKeyboards, container, false);

        final SubPageHeaderView headerView = (SubPageHeaderView) rootView.findViewById(ResourceIds.IdRes.subPageHeader);
        headerView.setNavigationHost(navigationHost);

        listView = (ListView) rootView.findViewById(ResourceIds.IdRes.settingsList);
        listView.setOnItemClickListener(this);
        listView.addFooterView(new View(getActivity()));

        // The full list from the launcher is narrowed to the whitelist before it reaches the
        // adapter, so keyboards outside the whitelist can never be shown or saved.
        final List<KeyboardInfo> keyboards = LauncherManager.getInstance().getLauncher().getSettings().getAvailableKeyboards();
        List<KeyboardInfo> supportedKeyboards = filterSupported(keyboards);
        KeyboardAdapter adapter = new KeyboardAdapter(getActivity(), supportedKeyboards);
        listView.setAdapter(adapter);
        // Sorting is done on the adapter after setAdapter, so the positions checked below already
        // refer to the sorted order.
        adapter.sort(new Comparator() {
            @Override
            public int compare(Object lhsObj, Object rhsObj) {
                return compareKeyboards((KeyboardInfo) lhsObj, (KeyboardInfo) rhsObj);
            }

            /**
             * Method to compare two KeyboardInfo objects by name.
             *
             * @param lhs First KeyboardInfo to compare
             * @param rhs Second KeyboardInfo to compare
             * @return the result of the name comparison, keyboards without a name are sorted last
             */
            public int compareKeyboards(KeyboardInfo lhs, KeyboardInfo rhs) {
                // Names are read with a null locale and compared by plain String.compareTo, so the
                // order is case sensitive: "Zulu" comes before "arabic".
                final String lhsName = lhs.getLocalizedName(null);
                final String rhsName = rhs.getLocalizedName(null);
                if (lhsName != null && rhsName != null) {
                    return lhsName.compareTo(rhsName);
                }

                // Keyboards without a name go to the end: comparing null with "German" returns 1,
                // so the unnamed keyboard sorts after it.
                if (lhsName == null && rhsName == null) {
                    return 0;
                } else if (lhsName == null) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        // Must run after the adapter is set and sorted, because it marks checks by list position.
        checkSavedKeyboards();

        // Kept so onItemClick can attach its notification to the root view.
        this.rootView = (ViewGroup) rootView;
        return rootView;
    }

    /**
     * Filter keyboards according to white list.
     *
     * @param keyboards keyboards from keyboard repository.
     * @return keyboards supported by the infotainment
     */
    private List<KeyboardInfo> filterSupported(List<KeyboardInfo> keyboards){
        // The result keeps the order of the input list; a keyboard is added once, at the first
        // whitelist key that equals its key.
        List<KeyboardInfo> filteredKeyboards = new ArrayList<>();
        for (KeyboardInfo keyboard : keyboards) {
            String key = keyboard.getKey();
            String[] whitelistKeyboards = AppConfig.getInstance().getSupportedKeyboards();
            for (String item : whitelistKeyboards) {
                if (key.equals(item)) {
                    filteredKeyboards.add(keyboard);
                    break;
                }
            }
        }
        return filteredKeyboards;
    }

    /**
     * Checks each list row whose keyboard is in the stored preferred list; matching relies on
     * KeyboardInfo equality through contains. With nothing stored, no row is checked.
     */
    private void checkSavedKeyboards() {
        List<KeyboardInfo> savedKeyboards = LauncherManager.getInstance().getLauncher().getSettings().getPreferredKeyboards();
        if(!savedKeyboards.isEmpty()) {
            for (int i = 0 ; i < listView.getAdapter().getCount(); i++) {
                // The instanceof check skips rows that do not hold a KeyboardInfo, such as the
                // footer view.
                if(listView.getItemAtPosition(i) instanceof KeyboardInfo) {
                    KeyboardInfo type = (KeyboardInfo) listView.getItemAtPosition(i);
                    if (savedKeyboards.contains(type)) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
        // indexOfValue(true) tells whether any row is still checked after the tap; the array can
        // also hold positions whose value is false, which is why the loop below tests get(key)
        // too.
        if (checkedItems.indexOfValue(true) >= 0) {
            ArrayList<KeyboardInfo> mCheckedItems = new ArrayList<>();
            for (int i = 0; i < checkedItems.size(); i++) {
                int key = checkedItems.keyAt(i);
                Object o = listView.getItemAtPosition(key);
                if (checkedItems.get(key) && o instanceof KeyboardInfo) {
                    KeyboardInfo type = (KeyboardInfo) o;
                    mCheckedItems.add(type);
                    // The warning is shown only for the row just tapped and only when it is now
                    // checked, so unchecking a keyboard that is not installed shows nothing.
                    if (key == position && !type.isInstalled()) {
                        NotificationBar toast = new NotificationBar(getActivity(), rootView, getString(ResourceIds.StringRes.keyboardNotInstalled),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
            saveKeyboards(mCheckedItems);
        } else {
            // When the tap would uncheck the last checked keyboard, the row is checked again and
            // nothing is saved, so at least one keyboard always stays selected.
            listView.setItemChecked(position, true);
        }
    }

    private void saveKeyboards(ArrayList<KeyboardInfo> selected) {
        // The list is copied into a set because setPreferredKeyboards takes a set; duplicates
        // collapse by KeyboardInfo equality.
        HashSet<KeyboardInfo> keyboards = new HashSet<>();
        for (KeyboardInfo keyboard : selected) {
            keyboards.add(keyboard);
        }
        try {
            LauncherManager.getInstance().getLauncher().getSettings().setPreferredKeyboards(keyboards);
            // The changed flag is set only after the save succeeds; if setPreferredKeyboards
            // throws, the error is logged and the flag is left as it was.
            AppSettings.getInstance(getContext()).setKeyboardsChanged(true);
        } catch (NewsException e) {
            Log.e("MySpin:KeyboardsFrag", "Preferred keyboards could'nt be set: " + e.getMessage());
        }
    }

    /**
     * Adapter that shows the keyboard name in a list view.
     */
    private static class KeyboardAdapter extends ArrayAdapter<KeyboardInfo> {

        /**
         * The default constructor.
         *
         * @param context     the context
         * @param keyboards the keyboard infos
         */

        private KeyboardAdapter(Context context, List<KeyboardInfo> keyboards) {
            super(context, ResourceIds.LayoutRes.checkableListItem, keyboards);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a row is inflated only when the list has none to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutRes.checkableListItem, parent, false);
            }

            final TextView nameView = (TextView) convertView.findViewById(ResourceIds.IdRes.itemText);

            final KeyboardInfo item = getItem(position);

            if (item != null) {
                String name = item.getLocalizedName(null);
                if (name == null) {
                    // Falls back to the English name when there is none for the null locale; if
                    // both are null the row's text is set to null.
                    name = item.getLocalizedName(Locale.ENGLISH);
                }
                nameView.setText(name);
            }

            return convertView;
        }
    }
}
