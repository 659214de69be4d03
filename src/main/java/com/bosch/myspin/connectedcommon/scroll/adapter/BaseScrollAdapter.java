/*
 * Keeps the items as an ArrayList along with one callback. Each bind passes the item at the
 * position and that callback to the holder, and the item count follows the list's size.
 */
package com.bosch.myspin.connectedcommon.scroll.adapter;

import android.support.v7.widget.RecyclerView;

import com.bosch.myspin.connectedcommon.scroll.ScrollViewHolder;

import java.util.ArrayList;

/**
 * Adapter over a list of items; each item is bound by a {@link ScrollViewHolder} that reports to
 * the callback.
 *
 * @param <T> type of the items
 */
public abstract class BaseScrollAdapter<T> extends ScrollableListAdapter<ArrayList<T>, T, T> {

    protected ScrollAdapterCallback callback;

    public BaseScrollAdapter(ScrollAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces the items and refreshes the list; null empties it.
     */
    public void setItems(ArrayList<T> items) {
        setData(items);
    }

    /**
     * Every holder this adapter creates must be a ScrollViewHolder, or this cast throws; the item
     * type argument is not checked.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ScrollViewHolder<T, ?>) holder).bind(holder.itemView.getContext(), items.get(position), callback);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no holder is bound until setItems supplies data.
        return items == null ? 0 : items.size();
    }
}
