/*
 * Reuses the call list rows and stretches each new row to the full height of its parent, so
 * exactly one recent call is visible at a time.
 */
package com.bosch.myspin.keyboardlib;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;

/**
 * Recent calls shown one at a time while the vehicle moves: each row fills the list.
 */
public class DialerListAdapter extends CallListAdapter {

    public DialerListAdapter(ItemClickListener<RecentCall> listener) {
        super(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // A parent not yet laid out reports height 0; the row then keeps its inflated height
        // instead of collapsing to zero.
        if (parent.getHeight() > 0) {
            holder.itemView.getLayoutParams().height = parent.getHeight();
        }
        return holder;
    }
}
