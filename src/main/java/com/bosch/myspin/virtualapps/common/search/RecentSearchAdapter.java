/*
 * Abstract RecyclerView adapter over the inherited items list of SearchEntry objects. It binds
 * each ScrollViewHolder to its entry and the adapter callback, reports zero items while the list
 * is null, and derives item ids from each entry's stable id and position.
 */
package com.bosch.myspin.virtualapps.common.search;

import android.support.v7.widget.RecyclerView;

import com.bosch.myspin.connectedcommon.scroll.ScrollViewHolder;
import com.bosch.myspin.connectedcommon.scroll.adapter.BaseScrollAdapter;
import com.bosch.myspin.connectedcommon.scroll.adapter.ScrollAdapterCallback;

import java.util.ArrayList;

public abstract class RecentSearchAdapter extends BaseScrollAdapter {

  public RecentSearchAdapter(ScrollAdapterCallback callback) {
    super(callback);
  }

  public void bindItem(ScrollViewHolder<SearchEntry, SearchEntry> viewHolder, int position) {
    ((ScrollViewHolder) viewHolder).bind(viewHolder.itemView.getContext(),
        ((ArrayList) items).get(position), callback);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((ScrollViewHolder) holder, position);
  }

  @Override
  public int getItemCount() {
    int count = 0;
    if (items != null) {
      count = ((ArrayList) items).size();
    }
    return count;
  }

  @Override
  public long getItemId(int position) {
    // Stays -1 while there is no list.
    long id = -1;
    if (items != null) {
      // combines the stable id of the entry with its position
      id = Long.parseLong("" + ((SearchEntry) ((ArrayList) items).get(position)).getStableId() + position);
    }
    return id;
  }
}
