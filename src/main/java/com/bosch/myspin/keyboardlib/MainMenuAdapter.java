/*
 * Builds and orders the main menu list. The constructor adds the default items through
 * addDefaultItems, then adds one LinkMenuItem for each label and url pair from resources. Each
 * notifyDataSetChanged call runs addDefaultItems again, which only adds classes not yet present
 * and removes the optional item when it is disabled. It then sorts items by their rank in
 * menuItemClasses, and links by their label's place in the config array. The apps, news and
 * vehicle finder items are the top items: topItemCount counts them, getView styles the first
 * topItemCount rows differently, and itemIndexByKey maps their launcher actions to positions.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.common.AppInitializer;
import com.bosch.myspin.disconnected.launcher.common.NavigationHost;
import com.bosch.myspin.disconnected.launcher.mainmenu.news.NewsFragment;
import com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder.VehicleFinderFragment;
import com.bosch.myspin.disconnected.launcher.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Adapter providing main menu items.
 * Shows only enabled main menu items and is sorted following one defined ordering.
 */

public final class MainMenuAdapter extends ArrayAdapter {
    /**
     * Sort rank by exact class: an item's rank is its class's index in this list. A class missing
     * from the list gets -1 from indexOf and so sorts ahead of every listed class.
     */
    private static final List<Class> menuItemClasses = new ArrayList<>(Arrays
            .asList(AppsFragment.class,
                    NewsFragment.class,
                    com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder.VehicleFinderFragment.class,
                    SettingsFragment.class,
                    AboutFragment.class,
                    GuideFragment.class,
                    OptionalMenuFragment.class,
                    LinkMenuItem.class));

    /**
     * Maps a top item's launcher action to its position in the sorted menu. Only the top
     * items (apps, news, vehicle finder) get entries.
     */
    private final HashMap<String, Integer> itemIndexByKey = new HashMap<>();
    private final MenuUpdateNotifier.Listener actions;
    private final NavigationHost launcherHost;
    private final LayoutInflater inflater;
    /**
     * Counts the top items added so far. It only grows, because a class already in the list is
     * never added or counted again.
     */
    private int topItemCount;
    /**
     * Link labels in config order. compareItems ranks links by their index in this list, and
     * indexOf returns the first match, so links with equal labels share a rank.
     */
    private final List<String> labels;

    @Override
    public Object getItem(final int position){
        // Overridden so that ArrayAdapter's own item lookup returns the same checked value as
        // getItemAt.
        return getItemAt(position);
    }

    private MainMenuAdapter(final Context context, final int resource,
                            final MenuUpdateNotifier.Listener action,
                            final NavigationHost launcherHost) {
        super(context, resource);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.actions = action;
        this.launcherHost = launcherHost;
        addDefaultItems();
        Resources resources = context.getResources();
        // Assigned after addDefaultItems; the list is read only when two links are compared, and
        // links are added only below.
        labels =  Arrays.asList(resources.getStringArray(R.array.main_menu_link_labels));
        final List<String> urls =  Arrays.asList(resources.getStringArray(R.array.main_menu_link_urls));
        // Labels and urls are paired by index, so both arrays must have the same length. Otherwise
        // construction fails with a ConfigurationException and no link is added.
        if (labels.size() != urls.size()) {
            throw new ConfigurationException("No links added to the main menu, "
                    + "because the labels and urls do not fit together!");
        }
        for (int i = 0; i < labels.size(); i++) {
            // A pair whose label or url is null is skipped.
            if (labels.get(i) != null && urls.get(i) != null) {
                add(new LinkMenuItem(labels.get(i), urls.get(i)));
            }
        }
    }

    public static MainMenuAdapter create(final Context context, final MenuUpdateNotifier.Listener action,
                                         final NavigationHost launcherHost) {
        return new MainMenuAdapter(context, R.layout.main_menu_item, action, launcherHost);
    }

    /**
     * Adds all main menu items, which are available by default to this adapter.
     */
    private void addDefaultItems() {
        // Each block adds its item only when no item of that exact class is present, so repeated
        // calls from notifyDataSetChanged never add a duplicate.
        if (!containsClass(AppsFragment.class)) {
            AppsFragment appsItem = new AppsFragment();
            appsItem.init(actions, getContext());
            appsItem.setNavigationHost(launcherHost);
            appsItem.reset();
            if(appsItem.getLauncherAction() != null) {
                // The key's value is the item's position after sorting; apps ranks first, so it
                // gets 0 when it is the first item added.
                itemIndexByKey.put(appsItem.getLauncherAction(), topItemCount);
            }
            topItemCount++;
            add(appsItem);
        }

        if (!containsClass(NewsFragment.class) && AppInitializer.isNewsAvailable()) {
            NewsFragment newsItem = new NewsFragment();
            newsItem.init(actions, getContext());
            newsItem.setNavigationHost(launcherHost);
            newsItem.reset();
            // News ranks between apps and the vehicle finder. If the finder is already present,
            // news takes the finder's position and the finder's key moves to the new last top
            // position. For example, with apps at 0 and the finder at 1 (topItemCount 2), news
            // gets 1 and the finder gets 2.
            int newsIndex = topItemCount;
            if (containsClass(VehicleFinderFragment.class)) {
                // News sorts before the vehicle finder, which moves one position down.
                newsIndex--;
                String finderAction = ((VehicleFinderFragment) getItemAt(
                        indexOfClass(VehicleFinderFragment.class))).getLauncherAction();
                if (finderAction != null) {
                    itemIndexByKey.put(finderAction, topItemCount);
                }
            }
            if(newsItem.getLauncherAction() != null) {
                itemIndexByKey.put(newsItem.getLauncherAction(), newsIndex);
            }
            topItemCount++;
            add(newsItem);
        }

        if (!containsClass(VehicleFinderFragment.class) && AppConfig.getInstance().isVehicleFinderEnabled()) {
            VehicleFinderFragment vehicleFinderFragment = new VehicleFinderFragment();
            vehicleFinderFragment.init(actions, getContext());
            vehicleFinderFragment.setNavigationHost(launcherHost);
            vehicleFinderFragment.reset();
            if (vehicleFinderFragment.getLauncherAction() != null) {
                itemIndexByKey.put(vehicleFinderFragment.getLauncherAction(), topItemCount);
            }
            topItemCount++;
            add(vehicleFinderFragment);
        }

        // Settings, about and the guide are regular items: they get no launcher key and do not
        // change topItemCount, so they are drawn with the plain style.
        if (!containsClass(SettingsFragment.class)) {
            SettingsFragment settingsItem = new SettingsFragment();
            settingsItem.setNavigationHost(launcherHost);
            add(settingsItem);
        }

        if (!containsClass(AboutFragment.class)) {
            AboutFragment aboutItem = new AboutFragment();
            aboutItem.setNavigationHost(launcherHost);
            add(aboutItem);
        }

        if (!containsClass(GuideFragment.class)) {
            GuideFragment guideFragment = new GuideFragment();
            guideFragment.setNavigationHost(launcherHost);
            add(guideFragment);
        }

        // The optional item follows the config on every call: it is added when enabled and removed
        // again when disabled.
        if(AppConfig.getInstance().isOptionalMenuItemEnabled()) {
            if (!containsClass(OptionalMenuFragment.class)) {
                OptionalMenuFragment optionalItem = new OptionalMenuFragment();
                optionalItem.setNavigationHost(launcherHost);
                add(optionalItem);
            }
        }else{
            //remove the item in case it is disabled
            if (containsClass(OptionalMenuFragment.class)) {
                remove(getItemAt(indexOfClass(OptionalMenuFragment.class)));
            }
        }
    }

    @Override
    public View getView(final int position, final View convertView,  final ViewGroup parent) {
        final View view;
        if (convertView == null) {
            // The list may hand back a used row as convertView, so each view property below is set
            // in both branches of its choice and nothing is left over from a previous row.
            view = inflater.inflate(R.layout.main_menu_item, parent, false);
        } else {
            view = convertView;
        }

        // Styling by position works because the sort puts the top item classes first in
        // menuItemClasses.
        if(position < topItemCount){
            view.setBackgroundResource(R.drawable.main_menu_top_item_background);
        }else{
            view.setBackgroundResource(R.drawable.main_menu_item_background);
        }

        //set the image of the main menu item
        ((ImageView) view.findViewById(R.id.main_menu_item_icon))
                .setImageDrawable(getItemAt(position).getIcon(getContext()));
        TextView title = (TextView) view.findViewById(R.id.main_menu_item_title);
        title.setText(getItemAt(position).getTitle(getContext()));

        if(position < topItemCount) {
            title.setTypeface(Typefaces.getTypeface(getContext(), R.font.main_menu_top_item_font));
        }else{
            title.setTypeface(Typefaces.getTypeface(getContext(), R.font.main_menu_item_font));
        }

        //Show a badge on this item if necessary
        final View badgeIcon = view.findViewById(R.id.main_menu_item_badge);
        if(getItemAt(position).hasBadge(getContext())){
            badgeIcon.setVisibility(View.VISIBLE);
        }else{
            badgeIcon.setVisibility(View.GONE);
        }

        //the separator is only visible between the top items of the main menu
        View separator = view.findViewById(R.id.main_menu_item_separator);
        // Shown under every top item except the last. With topItemCount 3, positions 0 and 1 get a
        // separator, and position 2 and all later rows do not.
        if (position < topItemCount - 1) {
            separator.setVisibility(View.VISIBLE);
        }else{
            separator.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Turning off automatic notification keeps the add, remove and sort calls below from
        // calling back into this method. The superclass call at the end notifies observers once,
        // and per ArrayAdapter it sets the flag back to true.
        setNotifyOnChange(false);
        addDefaultItems();
        sort(new Comparator() {
            @Override
            public int compare(final Object object1, final Object object2) {
                return compareItems((MenuItem) object1, (MenuItem) object2);
            }

            /**
             * Compares the two items in order to respect the positioning of the menu.
             * Links from the config are sorted in the order of the config array,
             * all other items in the order of menuItemClasses, which puts the links last.
             */
            public int compareItems(final MenuItem item1, final MenuItem item2) {
                // Two links are compared by their labels' indexes in the config array. All other
                // pairs, including a link against a non-link, are compared by class rank; for
                // example, a link against AppsFragment compares 7 with 0, so the link sorts after
                // it.
                int item1Idx;
                int item2Idx;

                if (item1 instanceof LinkMenuItem && item2 instanceof LinkMenuItem) {
                    String item1Title = item1.getTitle(getContext());
                    String item2Title = item2.getTitle(getContext());

                    item1Idx = labels.indexOf(item1Title);
                    item2Idx = labels.indexOf(item2Title);
                } else {
                    item1Idx = menuItemClasses.indexOf(item1.getClass());
                    item2Idx = menuItemClasses.indexOf(item2.getClass());
                }

                // The ranks are small list indexes, so the difference cannot overflow.
                return item1Idx - item2Idx;
            }
        });
        super.notifyDataSetChanged();
    }

    /**
     * Gives the index for a specific key of an element in this adapter. Will return -1 if the
     * key does not exist.
     */
    public int getIndexForKey(String key) {
        // A missing key, including null, gives -1.
        Integer index = itemIndexByKey.get(key);
        return index != null ? index : -1;
    }

    private int indexOfClass(final Class type) {
        for (int i = 0; i < getCount(); i++) {
            // The comparison uses the exact class, so an instance of a subclass does not count as
            // its parent class.
            if(getItemAt(i).getClass() == type){
                return i;
            }
        }
        return -1;
    }

    private boolean containsClass(final Class type) {
        return indexOfClass(type) != -1;
    }

    public MenuItem getItemAt(final int position) {
        // Throws NullPointerException for a null entry instead of passing null on to callers.
        return Objects.requireNonNull((MenuItem) super.getItem(position));
    }
}
