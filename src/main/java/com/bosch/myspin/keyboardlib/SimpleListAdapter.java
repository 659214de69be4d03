/*
 * Binds ListEntry items to rows made from the music list item layout. Each row shows the title,
 * and the subtitle only when it has text. The row whose media id equals the adapter's current
 * media id is marked selected. Every view holder registers itself as the click listener of its row
 * and passes the bound entry to the listener it was last bound with.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.ItemViewHolder;
import com.bosch.myspin.connectedcommon.scroll.adapter.BaseItemAdapter;
import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;

/**
 * Adapter showing each {@link ListEntry} as a row with its title and subtitle; the row of the
 * current media id is shown selected. Clicks go to the {@link ItemClickListener}.
 *
 * @param <T> type of the entries
 */
public class SimpleListAdapter<T extends ListEntry> extends BaseItemAdapter<T> {

    /**
     * Media id of the row to select. While it is null no row is selected, because bindItem also
     * requires the entry's media id to be non-null.
     */
    private String currentMediaId;

    public SimpleListAdapter(ItemClickListener<T> itemClickListener) {
        super(itemClickListener);
    }

    /**
     * Marks the row of the given media id as selected.
     */
    public void setCurrentMediaId(String mediaId) {
        currentMediaId = mediaId;
        // Rebinds all visible rows so the selection moves at once; without this only rows bound
        // later would show the new media id.
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder<T, T> onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent only supplies layout parameters, and the list adds the
        // row itself.
        return new EntryViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(AppResources.layout.music_list_item, parent, false));
    }

    private class EntryViewHolder extends ItemViewHolder<T, T> {

        private final TextView titleView;
        private final TextView subtitleView;
        /**
         * Entry of the last bindItem call, kept so a click reports the item the row shows now and
         * not one it showed before it was reused.
         */
        private T entry;

        private EntryViewHolder(View itemView) {
            super(itemView);
            itemView.setFocusable(true);
            // The holder itself handles the click, through onClick below.
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(AppResources.id.title);
            subtitleView = (TextView) itemView.findViewById(AppResources.id.text);
        }

        @Override
        public void bindItem(Context context, T item, ItemClickListener<T> listener) {
            // Stored on every bind, because a holder is reused for other items and may get another
            // listener.
            this.listener = listener;
            entry = item;
            titleView.setText(item.getTitle());
            subtitleView.setText(item.getSubtitle());
            // getSubtitle must not return null, since isEmpty is called on it. An empty subtitle
            // hides the view so the title row does not keep an empty line.
            subtitleView.setVisibility(item.getSubtitle().isEmpty() ? View.GONE : View.VISIBLE);
            // Example: current media id "a" selects only rows whose entry id is "a"; an entry with
            // a null id is never selected.
            itemView.setSelected(item.getMediaId() != null && item.getMediaId().equals(currentMediaId));
        }

        @Override
        public void onClick(View v) {
            // Without a listener a click is ignored.
            if (listener != null) {
                listener.onItemClicked(entry);
            }
        }
    }
}
