/*
 * Lets the user pick a contact to add as a favorite, reusing the two-wheeler contact list but
 * opening favorites details instead of plain details. Without a filter group it shows contacts in
 * sections, and choosing a group opens another instance of this fragment filtered by that group.
 * With a filter it shows the flat list titled with the group. The header is shown in both cases,
 * no header buttons are added, and the query passes true where the plain list passes false.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.connectedcommon.scroll.adapter.ListGroup;
import com.bosch.myspin.connectedcommon.scroll.adapter.OnItemSelectedListener;
import com.bosch.myspin.virtualapps.contacts.adapter.ContactsSearchAdapter;
import com.bosch.myspin.virtualapps.contacts.adapter.GroupedContactsAdapter;

public class ContactsTwoWheelerFavoritesSelectFragment extends ContactsTwoWheelerListFragment {
    public static ContactsTwoWheelerFavoritesSelectFragment newInstance(final ListGroup filter) {
        final ContactsTwoWheelerFavoritesSelectFragment listFragment = new ContactsTwoWheelerFavoritesSelectFragment();

        if (filter != null) {
            final Bundle args = new Bundle();
            args.putParcelable("Filter", filter);
            listFragment.setArguments(args);
        }

        return listFragment;
    }

    /**
     * Shadows the parent's listener, so choosing a group stays inside this select screen instead
     * of opening the plain list.
     */
    private OnItemSelectedListener<ListGroup> groupListener = new OnItemSelectedListener<ListGroup>() {
        @Override
        public void onContactSelected(final ListGroup selectedItem) {
            contactCallback.showFragment(newInstance(selectedItem));
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View result = super.onCreateView(inflater, container, savedInstanceState);

        titleView.setText(getResources().getString(R.string.favorites_select_title));
        setHeaderVisible(true);

        return result;
    }

    @Override
    protected void addButtons(final LayoutInflater inflater, final ViewGroup headerLayout) {
        //no buttons here
    }

    @Override
    protected void initAdapter() {
        // Replaces the parent's adapter setup so the section adapter gets this class's
        // groupListener. Unlike the parent, it leaves header visibility to onCreateView.
        contactListAdapter = new ContactsSearchAdapter(this);
        if (filterGroup == null) {
            sectionAdapter = new GroupedContactsAdapter(contactListAdapter, groupListener, this);
            recyclerView.setAdapter(sectionAdapter);
        } else {
            titleView.setText(filterGroup.getTitle());
            recyclerView.setAdapter(contactListAdapter);
        }
        startLoadTask();
    }

    @Override
    public void setButtonsEnabled(final boolean enabled) {
        // Disabling while sections show swaps to the flat list, and enabling while the flat list
        // shows swaps back. Enabling with sections already shown only refreshes them. Unlike the
        // parent, this never hides the header.
        if (recyclerView.getAdapter() == sectionAdapter && !enabled) {
            recyclerView.setAdapter(contactListAdapter);
            contactListAdapter.notifyDataSetChanged();
        } else if (recyclerView.getAdapter() == contactListAdapter && enabled) {
            recyclerView.setAdapter(sectionAdapter);
            sectionAdapter.notifyDataSetChanged();
        } else if (enabled) {
            sectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onContactSelected(Integer contactId) {
        contactCallback.showFragment(ContactsTwoWheelerFavoritesDetailsFragment.newInstance(contactId));
    }

    @Override
    protected void startLoadTask() {
        loadTask = new GroupContactsLoadTask();
        loadTask.execute();
    }

    @Override
    public String getScreenName() {
        return "ContactsTwoWheelerFavoritesSelect";
    }

    private class GroupContactsLoadTask extends ContactListFragment.ContactListLoadTask {
        @Override
        protected ContactRepository.ContactQueryResult doInBackground(final Void... params) {
            // Same Looper guard as the plain list task.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Returns null when detached; otherwise it queries contacts limited to filterGroup
            // with the third argument true.
            return getActivity() != null ? ContactRepository.queryContacts(getActivity(), null, true, filterGroup) : null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
