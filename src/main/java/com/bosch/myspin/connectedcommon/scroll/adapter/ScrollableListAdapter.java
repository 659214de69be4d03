/*
 * Holds one data object of any type and redraws the whole list whenever it is replaced; subclasses
 * decide how to count and bind it.
 */
package com.bosch.myspin.connectedcommon.scroll.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Adapter of the scrollable car lists, filled with one data object.
 *
 * @param <T> type of the data shown by the list
 * @param <U> type of one item of the data
 * @param <V> type reported to the listener when an item is picked
 */
public abstract class ScrollableListAdapter<T, U, V> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setData is first called.
     */
    protected T items;

    /**
     * Replaces the shown data and refreshes the list.
     */
    public void setData(T data) {
        items = data;
        // Rebinds every visible row, with no per-item change animations.
        notifyDataSetChanged();
    }
}
