package com.bosch.myspin.connectedcommon.scroll.adapter;

/**
 * Listener for the selection of an entry of a contact list.
 *
 * @param <T> type of the selected entry (a contact id or a {@link ListGroup})
 */
public interface OnItemSelectedListener<T> extends ScrollAdapterCallback {

    /**
     * Called when an entry was selected.
     */
    void onContactSelected(T selectedItem);
}
