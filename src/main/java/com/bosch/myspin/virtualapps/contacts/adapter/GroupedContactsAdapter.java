/*
 * Derives alphabetical groups from the cursor of a ContactListAdapter: an observer on that adapter
 * rebuilds the group titles and counts whenever it reports a full change. Each group row shows its
 * initial and count and reports its ListGroup on a click. The same rebuild tells the list mode
 * listener whether the buttons are enabled, which happens only when there are more contacts than
 * fit on one screen.
 */
package com.bosch.myspin.virtualapps.contacts.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.adapter.GroupedListAdapter;
import com.bosch.myspin.connectedcommon.scroll.adapter.ListGroup;
import com.bosch.myspin.connectedcommon.scroll.adapter.OnItemSelectedListener;
import com.bosch.myspin.keyboardlib.DisplayUtils;
import com.bosch.myspin.keyboardlib.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the contacts of a contact adapter as groups by the initial of their names, with the count
 * of each group. While the contacts fit on one screen the flat list is asked for instead.
 */
public class GroupedContactsAdapter extends GroupedListAdapter {

    private final ContactListAdapter contactsAdapter;
    private final ArrayList<ListGroup> groups = new ArrayList<>();
    /**
     * Parallel to groups: counts.get(i) is the number of contacts under groups.get(i).
     */
    private final ArrayList<Integer> counts = new ArrayList<>();

    public GroupedContactsAdapter(ContactListAdapter contactsAdapter, OnItemSelectedListener<ListGroup> groupListener,
            ListModeListener listModeListener) {
        super(groupListener, listModeListener);
        this.contactsAdapter = contactsAdapter;
        contactsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only full changes are observed; item range notifications from the contact
                // adapter leave the groups as they are.
                updateGroups();
            }
        });
    }

    private void updateGroups() {
        groups.clear();
        counts.clear();
        Cursor cursor = contactsAdapter.getContacts();
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            do {
                String name = cursor.getString(1);
                // A null or empty name falls under "#"; the initial is upper-cased with the
                // default locale.
                String initial = name != null && !name.isEmpty()
                        ? name.substring(0, 1).toUpperCase(Locale.getDefault()) : "#";
                // A new group starts whenever the initial differs from the last group's, so groups
                // follow the cursor's order: the names "Anna", "alex", "Ben" and "" give A with 2,
                // B with 1 and # with 1.
                if (groups.isEmpty() || !groups.get(groups.size() - 1).getTitle().equals(initial)) {
                    groups.add(new ListGroup(initial));
                    counts.add(0);
                }
                counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
            } while (cursor.moveToNext());
        }
        // For example, with 12 contacts and a maximum of 5 cards the buttons are enabled; with 5
        // or fewer they are not.
        listModeListener.setButtonsEnabled(contactsAdapter.getItemCount() > DisplayUtils.getMaxCards());
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ListGroup group = groups.get(position);
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(group.getTitle());
        ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(String.valueOf(counts.get(position)));
        holder.itemView.findViewById(R.id.avatar).setVisibility(View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupListener.onContactSelected(group);
            }
        });
    }
}
