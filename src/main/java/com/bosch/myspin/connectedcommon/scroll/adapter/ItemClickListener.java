package com.bosch.myspin.connectedcommon.scroll.adapter;

/**
 * Listener for clicks on the items of a list.
 *
 * @param <T> type of the clicked item
 */
public interface ItemClickListener<T> extends ScrollAdapterCallback {

    /**
     * Called when an item was clicked or pressed with the knob.
     */
    void onItemClicked(T item);
}
