package com.bosch.myspin.disconnected.launcher;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.MySpinApplication;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.keyboardlib.AppConfig;
import com.bosch.myspin.launcherlib.AppDescriptor;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.Region;
import com.bosch.myspin.launcherlib.internal.RegionImpl;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Displays a list of regions from which the user can choose one.
 */
public abstract class RegionListFragment extends LauncherBaseFragment implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {


    /** A small storage object for a region and its country name. */
    public static final class RegionItem implements Comparable {
        private final Region region;
        private final String name;

        /**
         * Implements Compareable.compareTo().
         * @param item item to compare with
         * @return see java documentation on Compareable.compareTo()
         */
        @Override
        public int compareTo(final Object item) {
            // The raw Comparable means any argument is cast, so comparing with anything but a
            // RegionItem throws ClassCastException.
            return compareByName((RegionItem) item);
        }

        /**
         * @param region a {@link Region}
         */
        RegionItem(@NonNull final Region region) {
            this.region = region;
            // The display name is read once at construction. Later changes show only after
            // loadRegions rebuilds the items.
            name = region.getDisplayName(null);
        }

        /**
         * Compares two {@code RegionItem} objects and returns an integer r&lt;0 or r=0 or r&gt;0
         * @param item item to compare with
         * @return see java documentation on Compareable.compareTo()
         */
        public int compareByName(@NonNull final RegionItem item) {
            final Collator c = Collator.getInstance();
            // SECONDARY strength counts accent differences but ignores case. "Österreich" sorts
            // apart from "Osterreich", while "france" and "France" compare as 0.
            c.setStrength(Collator.SECONDARY);
            // If the other item has no name, the two items count as equal in sort order.
            if (item.name != null) {
                return c.compare(name, item.name);
            }
            return 0;
        }

        /**
         * Implements Object.equals()
         * @param other see java documentation on Object.equals()
         * @return see java documentation on Object.equals()
         */
        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RegionItem)) {
                return false;
            }
            // Equality and hashCode use only the name, never the Region. Two regions with the same
            // display name are equal items.
            return name != null ? name.equals(((RegionItem) other).name) : ((RegionItem) other).name == null;
        }

        /**
         * Implements Object.hashCode()
         * @return see java documentation on Object.hashCode()
         */
        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }

        /**
         * Implements Object.toString(). Returns the name.
         * @return see java documentation on Object.toString()
         */
        @Override
        public String toString() {
            // This text becomes the row label in getView. It is null when the region had no
            // display name.
            return name;
        }

        /** Returns the stored Region.
         * @return the stored Region
         */
        public Region getRegion() {
            return region;
        }

        /**
         * @return iso 3166 alpha-2 country code
         */
        public String getCountryCode() {
            return region.getCountryCode();
        }
    }

    /** An adapter class we need to differ between the generic type in a {@link android.widget.ListView} and in its
     * {@link ArrayAdapter} type.
     */
    public static final class RegionAdapter extends ArrayAdapter<RegionItem> {
        private final Context context;
        private boolean enabled = true;

        /**
         * let's base ArrayAdapter do the heavy lifting.
         * @param context see ArrayAdapter doc
         * @param regions see ArrayAdapter doc
         */
        RegionAdapter(@NonNull final Context context, @NonNull final ArrayList<RegionItem> regions) {
            super(context, ResourceIds.LayoutRes.itemRegion, regions);
            this.context = context;
        }

        /**
         * {@inheritDoc}
         * @param position see {@link ArrayAdapter#getView(int, View, ViewGroup)}
         * @param convertView see {@link ArrayAdapter#getView(int, View, ViewGroup)}
         * @param parent see {@link ArrayAdapter#getView(int, View, ViewGroup)}
         */
        @Override
        public @NonNull View getView(final int position, @Nullable final View convertView,
                                     @NonNull final ViewGroup parent) {
            final LayoutInflater inflater =
                    (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row handed back by the ListView is reused. A new row is inflated with attachToRoot
            // false because the ListView attaches rows itself.
            final View rowView = convertView == null ? Objects
                    .requireNonNull(inflater).inflate(ResourceIds.LayoutRes.itemRegion, parent, false)
                    : convertView;
            final ImageView imageView = rowView
                    .findViewById(ResourceIds.IdRes.regionIcon);
            final TextView nameView = rowView
                    .findViewById(ResourceIds.IdRes.regionName);
            final TextView noteView = rowView
                    .findViewById(ResourceIds.IdRes.regionNote);
            // getItem can return null. The name and note then keep whatever a recycled row showed.
            final RegionItem region = getItem(position);

            if (region != null) {
                nameView.setText(region.toString());

                // Only China rows (country code from Locale.CHINA, compared ignoring case) show
                // the extra note. Other rows hide it explicitly, so a recycled row does not keep
                // it.
                if (Locale.CHINA.getCountry().equalsIgnoreCase(region.getCountryCode())) {
                    noteView.setText(ResourceIds.StringRes.chinaRegionNote);
                    noteView.setVisibility(View.VISIBLE);
                } else {
                    noteView.setVisibility(View.GONE);
                }
            }

            // When disabled, every row except China is dimmed. All other cases reset alpha to 1
            // because recycled rows keep their old alpha.
            if (!enabled && (region == null || !Locale.CHINA.getCountry().equalsIgnoreCase(region.getCountryCode()))) {
                final TypedValue alpha = new TypedValue();
                // resolveRefs is true, so a reference in the resource is followed to the stored
                // float.
                context.getResources().getValue(ResourceIds.DimenRes.disabledAlpha, alpha, true);
                nameView.setAlpha(alpha.getFloat());
                noteView.setAlpha(alpha.getFloat());
                imageView.setAlpha(alpha.getFloat());
                // A clickable row view handles its own touches, so the ListView's item click
                // listener is not called for it. This keeps dimmed rows from being picked.
                rowView.setClickable(true);
            } else {
                nameView.setAlpha(1f);
                noteView.setAlpha(1f);
                imageView.setAlpha(1f);
                rowView.setClickable(false);
            }
            return rowView;
        }

        /**
         * Sets the region selection UI elements enabled or disabled.
         * @param enabled enabled value
         */
        public void setEnabled(final boolean enabled) {
            // Only the flag is stored. Rows change on their next getView, so the caller must
            // trigger a redraw.
            this.enabled = enabled;
        }
    }

    protected CheckBox checkBox;
    private ListView mainListView;
    private ArrayList<RegionItem> regions;
    protected RegionAdapter adapter;
    protected RegionSelectionListener listener;

    /**
     * Creates the view hierarchy.
     *
     * @param inflater
     *         see {@link Fragment#onCreateView}
     * @param container
     *         see {@link Fragment#onCreateView}
     * @param savedInstanceState
     *         see {@link Fragment#onCreateView}
     * @return see {@link Fragment#onCreateView}
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view;
        // checkBox is set only in the switch layout. It stays null otherwise, which onResume and
        // onCheckedChanged both check.
        if (AppConfig.getInstance().isWhitelistSwitchEnabled()) {
            view = inflater.inflate(ResourceIds.LayoutRes.fragmentRegionListWithSwitch, container, false);
            checkBox = (CheckBox) view.findViewById(ResourceIds.IdRes.whitelistCheckBox);
        } else {
            view = inflater.inflate(ResourceIds.LayoutRes.fragmentRegionList, container, false);
        }

        mainListView = (ListView) view.findViewById(ResourceIds.IdRes.regionList);
        // regions must be filled before the adapter is built. The adapter uses that list as its
        // backing store, and refreshAdapter keeps both in the same sorted order.
        loadRegions();
        adapter = new RegionAdapter(getActivity(), regions);
        mainListView.setAdapter(adapter);
        mainListView.setOnItemClickListener(this);
        mainListView.addFooterView(new View(getActivity()));
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.getInstance().isWhitelistSwitchEnabled() && checkBox != null) {
            LauncherManager manager = LauncherManager.getInstance();
            AppDescriptor currentProvider = manager.getLauncher().getCurrentProvider();
            // Bit 1 of the selected provider's type decides the box state. The listener is
            // registered only after setChecked, so this programmatic change does not run
            // onCheckedChanged.
            if ((currentProvider.getFocusPriorityFlags() & 1) == 1) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setOnCheckedChangeListener(this);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param button
     * @param isChecked
     */
    @Override
    public void onCheckedChanged(@NonNull final CompoundButton button, final boolean isChecked) {
        final Context context = getContext();
        // Events from other buttons are ignored, as are events that arrive while the fragment has
        // no context.
        if (button != checkBox || checkBox == null || context == null) {
            return;
        }
        final List<AppDescriptor> providers = LauncherManager.getInstance().getLauncher().getProviders();
        AppDescriptor whitelist = null;
        // a checked box selects a provider with type bit 1, an unchecked one a provider with type bit 2
        for (final AppDescriptor descriptor : providers) {
            final boolean typeMismatch = isChecked && (descriptor.getFocusPriorityFlags() & 1) == 1;
            final boolean typeMatch = !isChecked && (descriptor.getFocusPriorityFlags() & 2) == 2;
            if (typeMismatch || typeMatch) {
                whitelist = descriptor;
                break;
            }
        }

        // If no provider carries the wanted type bit, this throws before anything is changed.
        if (whitelist == null) {
            throw new RuntimeException("No matching whitelist available");
        }
        // The region list depends on the provider, so it is reloaded before the subclass hears
        // about the change.
        final boolean whitelistSet = RegionWhitelistManager.getInstance().setWhitelist(whitelist, context);
        if (whitelistSet) {
            refreshAdapter();
            onSelectionChanged();
        } else {
            // Reverting the box runs this listener again with the old state, which tries to select
            // the provider for that state.
            checkBox.setChecked(!isChecked);
        }
    }

    /**
     * Sets {@code defaultRegion} as selected region. If no region is given the current region or the best match
     * between locales and options in the list is selected. Selected means scrolled to and checked in the list.
     *
     * @param defaultRegion a default region to select. If null the current region is selected.
     * @param overrideDefaultIfUnsupported if {@code defaultRegion} is null, ignore the current region and select
     *                                     the first region matching the app's locales.
     * @return position of newly selected item in list or -1 if the region to select is not in the list.
     */
    protected int selectRegion(@Nullable final Region defaultRegion, final boolean overrideDefaultIfUnsupported) {
        // Precedence: the explicit argument, then the launcher's current region, then the first
        // region matching the app locales. With overrideDefaultIfUnsupported set, the locale match
        // replaces the current region.
        Region active = defaultRegion;
        if (active == null) {
            final LauncherService launcher = LauncherManager.getInstance().getLauncher();
            active = launcher.getCurrentRegion();

            if (active == null || overrideDefaultIfUnsupported) {
                active = findSupportedRegion();
            }
        }

        if (active != null && containsRegion(active)) {
            final int pos = indexOfRegion(active);
            if (pos != -1) {
                // Positions index the regions list. The footer comes after the last region, so it
                // does not shift them.
                mainListView.setSelection(pos); // scroll to new selection
                mainListView.setItemChecked(pos, true); // check the item
                return pos;
            }
        }
        return -1;
    }

    protected void refreshAdapter() {
        adapter.clear();
        loadRegions();
        adapter.addAll(regions);
        adapter.notifyDataSetChanged();
    }

    /**
     * Searches the list for a region whose country matches one of the app's locales.
     *
     * @return the first match or null if there's no match
     */
    @Nullable
    private Region findSupportedRegion() {
        // Locales are tried in the order getLocales returns them, and the first one whose country
        // is listed wins. Countries that RegionImpl rejects are skipped.
        for (final Locale country : MySpinApplication.getLocales()) {
            try {
                final Region reg = new RegionImpl(country.getCountry());
                if (containsRegion(reg)) {
                    return reg;
                }
            } catch (final IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Called if the selected {@link Region} has been changed either programmatically or by user interaction.
     */
    protected abstract void onSelectionChanged();

    /**
     * @param regionSelectionListener listener instance
     */
    public void setRegionSelectionListener(@Nullable final RegionSelectionListener regionSelectionListener) {
        listener = regionSelectionListener;
    }

    /**
     * @param region region to search for
     * @return {@code true} if {@code region} is in the list of elements
     */
    private boolean containsRegion(@NonNull final Region region) {
        for (final RegionItem item : regions) {
            // Regions are matched with Region.equals, not by display name.
            if (region.equals(item.region)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param region a region to get the position from
     * @return the position of the region in the list or -1 if not in the in the list
     */
    private int indexOfRegion(@NonNull final Region region) {
        for (int i = 0; i < regions.size(); i++) {
            if (region.equals(regions.get(i).region)) {
                return i;
            }
        }
        return -1;
    }


    /** Populates the {@link #regions} member with all known Regions from the launcher, sorted by name. */
    private void loadRegions() {
        // Each call builds a new list. A null list from the launcher leaves it empty. Sorting uses
        // RegionItem.compareTo, so rows appear in collator name order.
        regions = new ArrayList<>();
        List<Region> regionList = LauncherManager.getInstance().getLauncher().getRegionList();
        if (regionList != null) {
            for (Region regionIter : regionList) {
                regions.add(new RegionItem(regionIter));
            }
        }
        Collections.sort(regions);
    }

    /** Listener that gets called whenever an option from the list is clicked by the user. */
    public interface RegionSelectionListener {

        /** Event listener that is called when the user selects a region.
         *
         * @param region a newly selected
         */
        void onRegionSelected(@NonNull final Region region);
    }
}
