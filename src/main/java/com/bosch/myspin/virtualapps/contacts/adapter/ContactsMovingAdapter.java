/*
 * Reuses the contact rows of ContactsAdapter but stretches each new row to the height of the list,
 * so one entry fills the view.
 */
package com.bosch.myspin.virtualapps.contacts.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.keyboardlib.ContactSearchResult;

/**
 * Entries of contacts shown one at a time while the vehicle moves: each row fills the list.
 */
public class ContactsMovingAdapter extends ContactsAdapter {

    public ContactsMovingAdapter(ItemClickListener<ContactSearchResult> listener) {
        super(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // Before the list is laid out its height is 0, and new rows then keep the layout's own
        // height.
        if (parent.getHeight() > 0) {
            holder.itemView.getLayoutParams().height = parent.getHeight();
        }
        return holder;
    }
}
