/*
 * Shows stored favorites plus special add and remove entries. A tap either opens the select or
 * remove screen, or reports a chosen value or group value to the host. A ContactsLoadTask starts
 * on every resume and reload, reads the favorites off the UI thread and hands them to the adapter;
 * onPause cancels it. pendingAction links the two halves: tapping add or remove sets it to 1, and
 * the next FILLED list state scrolls to the first item of view type 1 and sets it to -1.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.virtualapps.contacts.ContactsVirtualAppActionCallback;

import java.util.ArrayList;

/**
 * Presents the favorite contacts
 */
public class ContactFavoritesFragment extends BaseContactListFragment
        implements ItemClickListener<ContactSearchResult> {
    /**
     * Stays null when the host does not implement ContactsVirtualAppActionCallback; only an error
     * is logged, so the click handlers rely on a host that does.
     */
    protected ContactsVirtualAppActionCallback contactCallback;
    /**
     * Non-null only while a load is running; onLoadFinished or cancelLoadTask clears it.
     */
    private ContactsLoadTask loadTask;

    protected com.bosch.myspin.virtualapps.contacts.adapter.FavoritesAdapter adapter;

    /**
     * Set to 1 after tapping add or remove, 0 after tapping an ordinary entry, and -1 once the
     * pending scroll has been applied. As an int field it starts at 0.
     */
    protected int pendingAction;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ContactsVirtualAppActionCallback) {
            contactCallback = (ContactsVirtualAppActionCallback) context;
        } else {
            Log.e("MySpin:ContactsFav", context.toString()
                    + " must implement ContactsVirtualAppActionCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than in onCreateView, so the same adapter outlives view
        // recreation; subclasses replace it by overriding initAdapter.
        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleView.setText(getResources().getString(AppResources.string.contacts_favorites_title));
        titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), AppResources.color.title_text));
        iconView.setImageResource(AppResources.drawable.contacts_icon);
        scrollBar.setThumbColor(android.support.v4.content.ContextCompat.getColor(getActivity(), AppResources.color.scrollbar_thumb));
        iconView.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), AppResources.drawable.contacts_icon_background));

        // Up and down from the list lead back to the list itself, since this screen adds no header
        // buttons.
        recyclerView.setNextFocusUpId(recyclerView.getId());
        recyclerView.setNextFocusDownId(recyclerView.getId());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The existing adapter is bound first; the task later rebinds it and replaces its items.
        recyclerView.setAdapter(adapter);
        // A new task starts on each resume; onPause has already cancelled any earlier one.
        loadTask = new ContactsLoadTask();
        loadTask.execute();
    }

    @Override
    public void reload() {
        super.reload();
        // Sets the same flag that onScrollStateChanged sets before it restores a scroll position.
        needsScroll = true;
        recyclerView.setAdapter(adapter);
        loadTask = new ContactsLoadTask();
        loadTask.execute();
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        refresh();
    }

    @Override
    public void onScrollStateChanged(MySpinScrollableRecyclerView.StateListener.ListState state) {
        // Acts only on the first FILLED state after a visit to the add or remove screen; ordinary
        // taps set pendingAction to 0, so they never trigger it.
        if (state == MySpinScrollableRecyclerView.StateListener.ListState.FILLED && pendingAction == 1) {
            int index = -1;
            int pos = 0;
            // A linear scan for the first position whose view type is 1. For example, with types
            // [0, 0, 1, 1], index becomes 2 and the scroll target is position 2, offset 0. If no
            // such item exists, the scroll fields are left alone.
            while (pos < adapter.getItemCount() && index == -1) {
                if (adapter.getItemViewType(pos) == 1) {
                    index = pos; // first item of view type 1
                }
                pos++;
            }
            if (index != -1) {
                this.scrollPosition = index;
                this.scrollOffset = 0;
                needsScroll = true;
            }
            // Cleared even when no type-1 item was found, so the scroll is tried at most once per
            // add or remove visit.
            pendingAction = -1;
        }
        super.onScrollStateChanged(state);
    }

    protected void initAdapter() {
        adapter = new com.bosch.myspin.virtualapps.contacts.adapter.FavoritesAdapter(this, true, false);
    }

    @Override
    public void onPause() {
        // Cancelled before the base pause, so a late result never reaches the adapter; AsyncTask
        // skips onPostExecute for a cancelled task.
        cancelLoadTask();
        super.onPause();
    }

    @Override
    public void onItemClicked(ContactSearchResult contactSearchResult) {
        // ADD_ITEM and REMOVE_ITEM are compared by reference, so only those exact objects match,
        // never an equal-looking ordinary result.
        if (contactSearchResult == com.bosch.myspin.virtualapps.contacts.adapter.FavoritesAdapter.ADD_ITEM) {
            pendingAction = 1;
            contactCallback.showFragment(new ContactFavoriteSelectFragment());
        } else if (contactSearchResult == com.bosch.myspin.virtualapps.contacts.adapter.FavoritesAdapter.REMOVE_ITEM) {
            pendingAction = 1;
            contactCallback.showFragment(new ContactFavoriteRemoveFragment());
        } else {
            pendingAction = 0;
            // Type 1 passes the name and value straight to the host. Type 2 looks the value up
            // among the contact's items and passes that item's value object. Any other type does
            // nothing.
            if (contactSearchResult.getType() == 1) {
                updateFocusTarget();
                contactCallback.onEntrySelected(contactSearchResult.getContact().getName(),
                        contactSearchResult.getValue());
            } else if (contactSearchResult.getType() == 2) {
                for (ContactItem item : contactSearchResult.getContact().getItems()) {
                    // Matches on string form: the first item whose value's toString equals the
                    // stored value wins, and if none matches, nothing is sent.
                    if (item != null && item.getValue() != null
                            && item.getValue().toString().equals(contactSearchResult.getValue())) {
                        contactCallback.onGroupEntrySelected(item.getValue());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean handleBack() {
        // Always returns true, because setListFocus below always does.
        return setListFocus(focusManager.isFocusNavigationActive());
    }

    @Override
    public boolean setListFocus(boolean focus) {
        if (focus) {
            // Falls back to a plain requestFocus when the base cannot set list focus.
            if (!super.setListFocus(true)) {
                recyclerView.requestFocus();
            }
        } else {
            super.setListFocus(false);
        }
        return true;
    }

    @Override
    protected void onHeaderAction() {
        contactCallback.navigateBack();
    }

    private boolean cancelLoadTask() {
        // Returns whether a running task was cancelled; onPause here ignores the result.
        boolean returnValue = true;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    private class ContactsLoadTask extends AsyncTask<Void, Void, ArrayList<ContactSearchResult>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ContactSearchResult> doInBackground(Void... params) {
            // Pool threads are reused, and Looper.prepare throws if the thread already has a
            // Looper, so it is prepared only once.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            return ContactRepository.loadFavorites(getActivity(), -1);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactSearchResult> results) {
            onLoadFinished(results);
        }

        /**
         * Rebinds the adapter and replaces its items, then clears loadTask so that the next pause
         * finds nothing to cancel.
         */
        protected void onLoadFinished(ArrayList<ContactSearchResult> favoriteResults) {
            recyclerView.setAdapter(adapter);
            adapter.setItems(favoriteResults);
            loadTask = null;
            super.onPostExecute(favoriteResults);
        }
    }

    @Override
    public String getScreenName() {
        return "ContactsFavorites";
    }
}
