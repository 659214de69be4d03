/*
 * Keeps its own copy of the given search results and binds each to a list item. A result with a
 * contact shows its photo, its formatted name and a line of label and value, or, for type 2, the
 * title of the matching appointment; a result without a contact shows only its label, with the
 * avatar and description hidden. A click passes the result itself to the listener.
 */
package com.bosch.myspin.virtualapps.contacts.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.keyboardlib.ContactSearchResult;
import com.bosch.myspin.keyboardlib.R;
import com.bosch.myspin.keyboardlib.TextFormatter;
import com.bosch.myspin.virtualapps.common.photo.ContactPhotoTask;

import java.util.ArrayList;

/**
 * Shows entries of contacts (numbers and appointments) with the contact's photo or initials and
 * name; a click reports the entry.
 */
public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final ItemClickListener<ContactSearchResult> listener;
    /**
     * Protected so subclasses such as the favorites list can read rows by position; it is replaced
     * only through setContacts.
     */
    protected final ArrayList<ContactSearchResult> items = new ArrayList<>();

    public ContactsAdapter(ItemClickListener<ContactSearchResult> listener) {
        this.listener = listener;
    }

    /**
     * Shows the entries; null empties the list.
     */
    public void setContacts(ArrayList<ContactSearchResult> contacts) {
        // The entries are copied into this list, so later changes to the caller's list do not show
        // until setContacts is called again.
        items.clear();
        if (contacts != null) {
            items.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ContactSearchResult item = items.get(position);
        ImageView avatar = (ImageView) holder.itemView.findViewById(R.id.avatar);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
        TextView description = (TextView) holder.itemView.findViewById(R.id.row_description);
        // Set visible on every bind because a recycled view may still be hidden from a row without
        // a contact.
        description.setVisibility(View.VISIBLE);
        if (item.getContact() != null) {
            avatar.setVisibility(View.VISIBLE);
            new ContactPhotoTask(holder.itemView.getContext(), avatar, item.getContactId()).execute();
            title.setText(TextFormatter.getInstance().format(item.getContact().getName()));
            // For example a label "Mobile" and a value "0123" give "Mobile 0123".
            description.setText(item.getType() == 2 ? findEventTitle(item) : item.getLabel() + " " + item.getValue());
        } else {
            avatar.setVisibility(View.INVISIBLE);
            title.setText(item.getLabel());
            description.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClicked(item);
            }
        });
    }

    private static String findEventTitle(ContactSearchResult item) {
        for (com.bosch.myspin.keyboardlib.ContactItem entry : item.getContact().getAppointments()) {
            // An appointment matches when its event's value equals the result's value; without a
            // match the label is shown instead.
            if (entry.getEvent().getValue().equals(item.getValue())) {
                return entry.getEvent().getTitle();
            }
        }
        return item.getLabel();
    }
}
