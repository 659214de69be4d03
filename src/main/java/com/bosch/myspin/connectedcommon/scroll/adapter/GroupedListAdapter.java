/*
 * Base of the adapters that show groups. It only holds two listeners for subclasses to call: one
 * told of a picked ListGroup, one told of the switch between grouped and flat mode.
 */
package com.bosch.myspin.connectedcommon.scroll.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Adapter showing a list as its groups; picking a group is reported to the group listener.
 */
public abstract class GroupedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told when the list switches between the grouped and the flat mode.
     */
    public interface ListModeListener {
        /**
         * Enabled: the grouped list may be shown; disabled: the flat list is shown.
         */
        void setButtonsEnabled(boolean enabled);
    }

    /**
     * Set once by the constructor; neither listener is checked for null here.
     */
    protected final OnItemSelectedListener<ListGroup> groupListener;
    protected final ListModeListener listModeListener;

    public GroupedListAdapter(OnItemSelectedListener<ListGroup> groupListener, ListModeListener listModeListener) {
        this.groupListener = groupListener;
        this.listModeListener = listModeListener;
    }
}
