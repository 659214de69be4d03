/*
 * Fixes the base adapter's callback to an item click listener, which the holders later receive in
 * bind.
 */
package com.bosch.myspin.connectedcommon.scroll.adapter;

/**
 * List adapter whose item views report clicks to an {@link ItemClickListener}.
 *
 * @param <T> type of the items
 */
public abstract class BaseItemAdapter<T> extends BaseScrollAdapter<T> {

    public BaseItemAdapter(ItemClickListener<T> itemClickListener) {
        super(itemClickListener);
    }
}
