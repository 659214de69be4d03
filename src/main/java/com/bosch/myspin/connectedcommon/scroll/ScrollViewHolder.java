/*
 * Base holder that the scroll adapters bind through one abstract method taking the context, the
 * item and the adapter's callback. Subclasses choose the views and what they report.
 */
package com.bosch.myspin.connectedcommon.scroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bosch.myspin.connectedcommon.scroll.adapter.ScrollAdapterCallback;

/**
 * View holder of the scroll adapters: binds one item of type T; clicks report a U to the
 * adapter's callback.
 */
public abstract class ScrollViewHolder<T, U> extends RecyclerView.ViewHolder {

    public ScrollViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Shows the item and keeps the callback for clicks.
     */
    public abstract void bind(Context context, T item, ScrollAdapterCallback callback);
}
