/*
 * Lists search entries, using a separate row layout for the one entry given as active.
 * getItemViewType marks that entry with type 1 and every other entry with type 0.
 * onCreateViewHolder inflates the matching layout for each type. Each row shows the entry's text
 * after TextFormatter processing and reports the entry to the click listener.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.ItemViewHolder;
import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.virtualapps.common.search.RecentSearchAdapter;
import com.bosch.myspin.virtualapps.common.search.SearchEntry;

import java.util.ArrayList;

public class SearchResultAdapter extends RecentSearchAdapter {

    /**
     * Matched by reference, not by equals, so only that exact object gets the active layout; a
     * null value matches only a null entry.
     */
    private final SearchEntry activeItem;

    public SearchResultAdapter(ItemClickListener<SearchEntry> itemClickListener, SearchEntry activeItem) {
        super(itemClickListener);
        this.activeItem = activeItem;
    }

    @Override
    public ItemViewHolder<SearchEntry, SearchEntry> onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The argument is the view type from getItemViewType: 0 gives the normal layout and 1 the
        // active layout.
        if (i == 0) {
            return new SearchResultViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(AppResources.Layouts.SEARCH_ITEM, viewGroup, false));

        } else if (i == 1) {
            return new SearchResultViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(AppResources.Layouts.SEARCH_ITEM_ACTIVE, viewGroup, false));
        }
        // View types other than 0 and 1 get no holder.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The items list from the base class must be an ArrayList of SearchEntry for this cast.
        if (((ArrayList<SearchEntry>)items).get(position) == activeItem) {
            return 1;
        }
        return 0;
    }

    private class SearchResultViewHolder extends ItemViewHolder<SearchEntry, SearchEntry> {

        private TextView textView;
        private SearchEntry item;

        SearchResultViewHolder(View itemView) {

            super(itemView);
            itemView.setId(View.generateViewId());

            // set the size of the item's view
            float scale = DisplayUtils.getScale();
            // The row height is the scale value truncated to an int.
            itemView.getLayoutParams().height = (int)scale;

            itemView.setFocusable(true);

            itemView.setOnClickListener(this);

            textView = (TextView) itemView.findViewById(AppResources.Ids.SEARCH_TEXT);
        }

        @Override
        public void bindItem(Context context, SearchEntry item, ItemClickListener<SearchEntry> listener) {
            // The listener and item are stored per bind, so a click reports the entry bound last.
            this.listener = listener;
            this.item = item;
            String result = TextFormatter.getInstance().format(item.getText());
            textView.setText(result);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClicked(item);
            }
        }
    }
}
