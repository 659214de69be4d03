/*
 * Builds the list rows that show postal addresses. Each row is a view holder that fills a single
 * TextView with the formatted address and sends the bound Address back to the click listener given
 * to the adapter. The constructor flag picks between a compact and a regular row layout for every
 * row the adapter creates. The item list lives in the base adapter's items field and must be an
 * ArrayList of Address for the casts here to hold.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.location.Address;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.ItemViewHolder;
import com.bosch.myspin.connectedcommon.scroll.adapter.BaseItemAdapter;
import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.virtualapps.maps.AddressFormatter;

import java.util.ArrayList;

public class AddressListAdapter extends BaseItemAdapter {

    /**
     * Fixed for the adapter's lifetime, so all rows use the same layout.
     */
    private boolean compactLayout;

    public AddressListAdapter(ItemClickListener<Address> itemClickListener, boolean compactLayout) {
        super(itemClickListener);
        this.compactLayout = compactLayout;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the Address hash code, so rows only keep their id across reloads if
        // hashCode stays the same for them.
        return ((ArrayList<Address>)items).get(position).hashCode();
    }

    @Override
    public ItemViewHolder<Address, Address> onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type argument is ignored; only the constructor flag decides which layout is
        // inflated.
        if (compactLayout) {
            return new AddressViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(AppResources.Layouts.ADDRESS_COMPACT_ITEM, viewGroup, false));

        }
        return new AddressViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(AppResources.Layouts.ADDRESS_ITEM, viewGroup, false));

    }

    /**
     * Keeps the last bound Address so a click reports the item currently shown, even after the
     * holder is recycled for another row.
     */
    private class AddressViewHolder extends ItemViewHolder<Address, Address> {

        private TextView textView;
        private Address address;

        AddressViewHolder(View itemView) {

            super(itemView);
            // Each inflated row gets a freshly generated id, so no two rows share an id.
            itemView.setId(View.generateViewId());

            // set the size of the item's view
            float scale = DisplayUtils.getScale();
            // The row height is the scale value truncated to an int, so a scale of 96.7 gives a
            // height of 96.
            itemView.getLayoutParams().height = (int)scale;

            itemView.setFocusable(true);

            itemView.setOnClickListener(this);

            // The inflated layout's root view must itself be a TextView, or this cast throws.
            textView = (TextView) itemView;
        }

        @Override
        public void bindItem(Context context, Address address, ItemClickListener<Address> listener) {
            this.address = address;
            // The listener is stored on each bind, not in the constructor, so onClick uses the one
            // passed with the latest item.
            this.listener = listener;
            SpannableString formattedAddress = AddressFormatter.format(context, address, true, true);
            textView.setText(formattedAddress);
        }

        @Override
        public void onClick(View v) {
            // With no listener bound, clicks are dropped.
            if (listener != null) {
                listener.onItemClicked(address);
            }
        }
    }
}
