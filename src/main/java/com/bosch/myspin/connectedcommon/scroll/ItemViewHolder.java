/*
 * Narrows the generic adapter callback to an ItemClickListener. The adapter calls bind, which
 * casts the callback and hands it to the subclass's bindItem together with the context and the
 * item.
 */
package com.bosch.myspin.connectedcommon.scroll;

import android.content.Context;
import android.view.View;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.connectedcommon.scroll.adapter.ScrollAdapterCallback;

/**
 * View holder that reports clicks on its item to an {@link ItemClickListener}.
 */
public abstract class ItemViewHolder<T, U> extends ScrollViewHolder<T, U> implements View.OnClickListener {

    protected ItemClickListener<U> listener;

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Shows the item; the listener is told of clicks.
     */
    public abstract void bindItem(Context context, T item, ItemClickListener<U> listener);

    @Override
    @SuppressWarnings("unchecked")
    public void bind(Context context, T item, ScrollAdapterCallback callback) {
        // The run-time check covers only the ItemClickListener type, so any other callback throws
        // a ClassCastException here; the U argument itself is never checked.
        bindItem(context, item, (ItemClickListener<U>) callback);
    }
}
