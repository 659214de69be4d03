/*
 * Binds each cursor row to a list item: the id in column 0 becomes the stable item id and the
 * click payload, column 1 gives the formatted name, and a ContactPhotoTask loads the avatar.
 * setContacts and release both go through setData, which closes the previous cursor once the list
 * has switched to the new one. The count reads zero while there is no cursor or it is closed, so a
 * released adapter shows an empty list.
 */
package com.bosch.myspin.virtualapps.contacts.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.connectedcommon.scroll.adapter.OnItemSelectedListener;
import com.bosch.myspin.connectedcommon.scroll.adapter.ScrollAdapterCallback;
import com.bosch.myspin.connectedcommon.scroll.adapter.ScrollableListAdapter;
import com.bosch.myspin.keyboardlib.ContactRepository;
import com.bosch.myspin.keyboardlib.R;
import com.bosch.myspin.keyboardlib.TextFormatter;
import com.bosch.myspin.virtualapps.common.photo.ContactPhotoTask;

/**
 * Shows the contacts of a cursor (id in column 0, name in column 1) with their photo or initials;
 * a click reports the contact id. The adapter owns the cursor and closes it when it is replaced
 * or released.
 */
public class ContactListAdapter extends ScrollableListAdapter<Cursor, Cursor, Integer> {

    private final ScrollAdapterCallback listener;

    public ContactListAdapter(ItemClickListener<Integer> listener) {
        this((ScrollAdapterCallback) listener);
    }

    protected ContactListAdapter(ScrollAdapterCallback listener) {
        this.listener = listener;
        // Stable ids come from getItemId, which returns each contact's id from column 0.
        setHasStableIds(true);
    }

    /**
     * Shows the loaded contacts; null empties the list.
     */
    public void setContacts(ContactRepository.ContactList contacts) {
        setData(contacts != null ? contacts.getCursor() : null);
    }

    @Override
    public void setData(Cursor data) {
        // The old cursor is taken before super.setData replaces it and is closed only afterwards,
        // so the list never holds a closed cursor; passing the same cursor again leaves it open.
        Cursor old = items;
        super.setData(data);
        if (old != null && old != data) {
            old.close();
        }
    }

    /**
     * @return the cursor of the shown contacts, null if none.
     */
    Cursor getContacts() {
        return items;
    }

    /**
     * Closes the cursor.
     */
    public void release() {
        setData(null);
    }

    @Override
    public int getItemCount() {
        // A cursor closed outside the adapter counts as no rows.
        return items != null && !items.isClosed() ? items.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // A row the cursor cannot move to has no id.
        return items.moveToPosition(position) ? items.getLong(0) : RecyclerView.NO_ID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_item, parent, false)) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!items.moveToPosition(position)) {
            return;
        }
        // Read now, while the cursor is on this row, because the click handler runs later when the
        // cursor may point at another row.
        final int contactId = items.getInt(0);
        ((TextView) holder.itemView.findViewById(R.id.row_title))
                .setText(TextFormatter.getInstance().format(items.getString(1)));
        holder.itemView.findViewById(R.id.row_description).setVisibility(View.GONE);
        ImageView avatar = (ImageView) holder.itemView.findViewById(R.id.avatar);
        // A new photo task is started on every bind, for the contact id read from this row.
        new ContactPhotoTask(holder.itemView.getContext(), avatar, contactId).execute();
        // A listener implementing both interfaces is told only through onContactSelected, because
        // that check comes first.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A page that selects contacts (e.g. the two-wheeler pages) picks by onContactSelected.
                if (listener instanceof OnItemSelectedListener) {
                    ((OnItemSelectedListener<Integer>) listener).onContactSelected(contactId);
                } else if (listener instanceof ItemClickListener) {
                    ((ItemClickListener<Integer>) listener).onItemClicked(contactId);
                }
            }
        });
    }
}
