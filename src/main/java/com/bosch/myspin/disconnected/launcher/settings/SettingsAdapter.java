/*
 * ArrayAdapter of settings rows whose getView replaces the default text with the item's title and
 * description. Icon rows add their icon at the start of the title and append their helper text to
 * the description on a new line.
 */
package com.bosch.myspin.disconnected.launcher.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter of the settings lists: the title and the description of each row; an icon row shows
 * its icon next to the title and its helper text below the description.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsItem.TextItem> {

    /**
     * @param layout row layout with the views android:id/text1 (title) and android:id/text2
     */
    public SettingsAdapter(final Context context, final int layout) {
        // text1 is the view ArrayAdapter fills with the item's toString, and getView overwrites it
        // with the title.
        super(context, layout, android.R.id.text1);
    }

    @NonNull
    @Override
    public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
        final View row = super.getView(position, convertView, parent);
        final SettingsItem.TextItem item = getItem(position);
        final TextView title = (TextView) row.findViewById(android.R.id.text1);
        final TextView description = (TextView) row.findViewById(android.R.id.text2);
        title.setText(item.getTitle());
        if (item instanceof SettingsItem.IconItem) {
            final SettingsItem.IconItem iconItem = (SettingsItem.IconItem) item;
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(iconItem.getIcon(), null, null, null);
            description.setText(item.getDescription() + "\n" + iconItem.getHelper());
        } else {
            // A recycled row may come from an icon row, so the icon is cleared explicitly.
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            description.setText(item.getDescription());
        }
        // Visibility depends on the description alone: an empty or null description hides the
        // whole second line.
        description.setVisibility(item.getDescription() == null || item.getDescription().isEmpty()
                ? View.GONE : View.VISIBLE);
        return row;
    }
}
