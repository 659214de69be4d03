/*
 * RecyclerView adapter over a private copy of a list of recent calls; setItems replaces the copy
 * and redraws, onBindViewHolder fills one row, and a click hands that row's call to the listener
 * given at construction.
 */
package com.bosch.myspin.keyboardlib;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;

import java.util.ArrayList;

/**
 * Shows the recent calls: the name (or the number) and the number with the time of the call; a
 * click reports the call.
 */
public class CallListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ItemClickListener<RecentCall> listener;
    private final ArrayList<RecentCall> items = new ArrayList<>();

    public CallListAdapter(ItemClickListener<RecentCall> listener) {
        this.listener = listener;
        setHasStableIds(true);
    }

    /**
     * Shows the calls; null empties the list.
     */
    public void setItems(ArrayList<RecentCall> calls) {
        // The given list is copied, so later changes to it by the caller do not reach the adapter
        // until setItems runs again.
        items.clear();
        if (calls != null) {
            items.addAll(calls);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        RecentCall call = items.get(position);
        // Call log entries use their call id; other calls use their position.
        return call instanceof CallLogEntry ? ((CallLogEntry) call).getCallId() : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RecentCall call = items.get(position);
        // With no name the number serves as the title, so it appears twice in the row.
        String name = call.getName() != null && !call.getName().isEmpty() ? call.getName() : call.getNumber();
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(TextFormatter.getInstance().format(name));
        String description = call.getNumber();
        if (call instanceof CallLogEntry) {
            CallLogEntry entry = (CallLogEntry) call;
            // The call date text is parsed as milliseconds since the epoch and shown relative to
            // now, such as "5 minutes ago".
            description += "  " + DateUtils.getRelativeTimeSpanString(Long.parseLong(entry.getCallDate()));
            // Only combined entries show a count: three merged calls give " (3)" after the time.
            if (entry.getCombined() > 1) {
                description += " (" + entry.getCombined() + ")";
            }
        }
        ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(description);
        ((ImageView) holder.itemView.findViewById(R.id.avatar)).setImageResource(R.drawable.recents_icon);
        // Reset on each bind, so a recycled row reports the call it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClicked(call);
            }
        });
    }
}
