/*
 * Puts the action rows before the favorites and hands the combined list to ContactsAdapter, whose
 * binding runs first before this class overwrites the titles of the action rows. The action rows
 * are told apart from favorites by reference, so only these two instances count as actions.
 */
package com.bosch.myspin.virtualapps.contacts.adapter;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.keyboardlib.ContactSearchResult;
import com.bosch.myspin.keyboardlib.R;

import java.util.ArrayList;

/**
 * Shows the favorites (view type 1), optionally after the rows that add and remove favorites
 * (view type 0). A click reports the favorite or the row's {@link #ADD_ITEM}/{@link #REMOVE_ITEM}.
 */
public class FavoritesAdapter extends ContactsAdapter {

    /** The row that adds a favorite. */
    public static final ContactSearchResult ADD_ITEM = new ContactSearchResult(-1, null, null);
    /** The row that removes a favorite; shown only while there are favorites. */
    public static final ContactSearchResult REMOVE_ITEM = new ContactSearchResult(-1, null, null);

    private final boolean showActions;
    /**
     * Only sets the accessibility description of favorite rows; their clicks still go to the
     * listener.
     */
    private final boolean removeMode;

    /**
     * @param listener    told of clicks on the rows
     * @param showActions true to show the add and remove rows
     * @param removeMode  true if a click removes the favorite
     */
    public FavoritesAdapter(ItemClickListener<ContactSearchResult> listener, boolean showActions, boolean removeMode) {
        super(listener);
        this.showActions = showActions;
        this.removeMode = removeMode;
    }

    /**
     * Shows the favorites; null shows none.
     */
    public void setItems(ArrayList<ContactSearchResult> favorites) {
        // For example, with actions shown and two favorites the rows are ADD_ITEM, REMOVE_ITEM,
        // then both favorites; with no favorites only ADD_ITEM is shown.
        ArrayList<ContactSearchResult> rows = new ArrayList<>();
        if (showActions) {
            rows.add(ADD_ITEM);
            if (favorites != null && !favorites.isEmpty()) {
                rows.add(REMOVE_ITEM);
            }
        }
        if (favorites != null) {
            rows.addAll(favorites);
        }
        setContacts(rows);
    }

    @Override
    public int getItemViewType(int position) {
        ContactSearchResult item = items.get(position);
        // Compared by identity: the two action rows are built alike, and a favorite with equal
        // fields is still type 1.
        return item == ADD_ITEM || item == REMOVE_ITEM ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base binding hides the avatar and description of the action rows because they have
        // no contact; their title is then replaced here.
        super.onBindViewHolder(holder, position);
        ContactSearchResult item = items.get(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
        if (item == ADD_ITEM) {
            title.setText(R.string.contacts_favorites_select_title);
        } else if (item == REMOVE_ITEM) {
            title.setText(R.string.contacts_favorites_remove_title);
        } else if (removeMode) {
            holder.itemView.setContentDescription(
                    holder.itemView.getResources().getString(R.string.contacts_favorites_remove_button));
        }
    }
}
