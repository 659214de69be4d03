package com.bosch.myspin.keyboardlib;

/**
 * Told by a {@link ScrollList} when its entries were loaded.
 */
public interface ListCallback {

    /**
     * Called after the entries were loaded and handed to the adapter.
     *
     * @param startPosition position of the start entry of the list, -1 if it is not in the list
     */
    void onListLoaded(int startPosition);
}
