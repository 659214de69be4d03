/*
 * Lists contacts for the two-wheeler layout, either all of them in sections or only those of one
 * group. The group arrives as the "Filter" argument and is read in onCreate. With no group, the
 * header is hidden, a favorites button is added, and choosing a group opens a new instance
 * filtered by it. With a group, the header shows its title over a flat list. Picking a contact
 * opens its details, setButtonsEnabled swaps between the sectioned and flat adapters, and
 * updateFocusIds links the favorites button and the list for key navigation.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bosch.myspin.connectedcommon.scroll.adapter.GroupedListAdapter;
import com.bosch.myspin.connectedcommon.scroll.adapter.ListGroup;
import com.bosch.myspin.connectedcommon.scroll.adapter.OnItemSelectedListener;
import com.bosch.myspin.virtualapps.contacts.adapter.ContactsSearchAdapter;
import com.bosch.myspin.virtualapps.contacts.adapter.GroupedContactsAdapter;

public class ContactsTwoWheelerListFragment extends ContactListFragment implements GroupedListAdapter.ListModeListener,
        OnItemSelectedListener<Integer> {
    public static ContactsTwoWheelerListFragment newInstance(final ListGroup filter) {
        final ContactsTwoWheelerListFragment listFragment = new ContactsTwoWheelerListFragment();

        if (filter != null) {
            final Bundle args = new Bundle();
            args.putParcelable("Filter", filter);
            listFragment.setArguments(args);
        }

        return listFragment;
    }

    /**
     * Wraps contactListAdapter in sections; it is created only when there is no filter group.
     */
    protected GroupedContactsAdapter sectionAdapter;
    /**
     * Group whose contacts are listed, or null for the whole list. Its value decides the path
     * taken in addButtons, initAdapter and the query.
     */
    protected ListGroup filterGroup;
    /**
     * Choosing a group in the sectioned list opens a filtered copy of this fragment on top.
     */
    private OnItemSelectedListener<ListGroup> groupListener = new OnItemSelectedListener<ListGroup>() {
        @Override
        public void onContactSelected(final ListGroup selectedItem) {
            contactCallback.showFragment(newInstance(selectedItem));
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            filterGroup = args.getParcelable("Filter");
        }
        // A filtered list has no favorites button, so the list itself becomes the focused view.
        if (filterGroup != null) {
            focusedView = recyclerView;
        }
    }

    @Override
    protected void addButtons(final LayoutInflater inflater, final ViewGroup headerLayout) {
        if (filterGroup == null) {
            // The button is one list row high and pinned to the end edge, which is the left edge
            // in right-to-left layouts.
            final int height = (int) DisplayUtils.getRowHeight();
            favoritesButton = (ImageView) inflater.inflate(R.layout.favorites_button, headerLayout, false);
            buttonContainer.addView(favoritesButton);
            final RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) favoritesButton.getLayoutParams();
            layout.addRule(RelativeLayout.ALIGN_PARENT_END);
            layout.height = height;
            favoritesButton.setLayoutParams(layout);
            favoritesButton.setOnClickListener(this);
        }
    }

    @Override
    protected void updateFocusIds() {
        // Focus links are mirrored for right-to-left layouts. In left-to-right, left from the
        // button and right from the list point back to themselves, so sideways keys stop at the
        // outer edges. Right from the button and left from the list move between the two.
        final boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        if (favoritesButton != null) {
            favoritesButton.setNextFocusForwardId(recyclerView.getId());
            favoritesButton.setNextFocusDownId(recyclerView.getId());
            recyclerView.setNextFocusUpId(favoritesButton.getId());
            if (rtl) {
                favoritesButton.setNextFocusRightId(favoritesButton.getId());
                favoritesButton.setNextFocusLeftId(recyclerView.getId());
                recyclerView.setNextFocusLeftId(recyclerView.getId());
                recyclerView.setNextFocusRightId(favoritesButton.getId());
            } else {
                favoritesButton.setNextFocusLeftId(favoritesButton.getId());
                favoritesButton.setNextFocusRightId(recyclerView.getId());
                recyclerView.setNextFocusRightId(recyclerView.getId());
                recyclerView.setNextFocusLeftId(favoritesButton.getId());
            }
        } else {
            // Without the button, up from the list stays on the list.
            recyclerView.setNextFocusUpId(recyclerView.getId());
        }

        // Down from the list stays on it in both cases.
        recyclerView.setNextFocusDownId(recyclerView.getId());
    }

    @Override
    protected void initAdapter() {
        contactListAdapter = new ContactsSearchAdapter(this);
        // The unfiltered view hides the header and uses sections; the filtered one shows the group
        // title in a visible header.
        if (filterGroup == null) {
            setHeaderVisible(false);
            sectionAdapter = new GroupedContactsAdapter(contactListAdapter, groupListener, this);
            recyclerView.setAdapter(sectionAdapter);
        } else {
            titleView.setText(filterGroup.getTitle());
            setHeaderVisible(true);
            recyclerView.setAdapter(contactListAdapter);
        }
        // Loading starts once the adapter is in place.
        startLoadTask();
    }

    @Override
    public void onClick(final View v) {
        // The favorites button opens the favorites screen; other clicks go to the parent.
        if (v == favoritesButton) {
            contactCallback.showFragment(new ContactsTwoWheelerFavoritesFragment());
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onBackRequested() {
        contactCallback.goBack();
    }

    @Override
    public void setButtonsEnabled(final boolean enabled) {
        // Disabling while sections show swaps to the flat list, and enabling while the flat list
        // shows swaps back to sections. Enabling with sections shown just refreshes them. The
        // header is hidden on each swap.
        if (recyclerView.getAdapter() == sectionAdapter && !enabled) {
            setHeaderVisible(false);
            recyclerView.setAdapter(contactListAdapter);
            contactListAdapter.notifyDataSetChanged();
        } else if (recyclerView.getAdapter() == contactListAdapter && enabled) {
            setHeaderVisible(false);
            recyclerView.setAdapter(sectionAdapter);
            sectionAdapter.notifyDataSetChanged();
        } else if (enabled) {
            sectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onContactSelected(Integer contactId) {
        contactCallback.showFragment(ContactsTwoWheelerDetailsFragment.newInstance(contactId));
    }

    @Override
    protected void startLoadTask() {
        loadTask = new ListContactsLoadTask();
        loadTask.execute();
    }

    @Override
    public String getScreenName() {
        return "ContactsTwoWheelerList";
    }

    /**
     * Queries this list's contacts in the background, with result handling inherited from
     * ContactListLoadTask.
     */
    private class ListContactsLoadTask extends ContactListFragment.ContactListLoadTask {
        @Override
        protected ContactRepository.ContactQueryResult doInBackground(final Void... params) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Returns null when detached; otherwise it queries contacts limited to filterGroup
            // with the third argument false.
            return getActivity() != null ? ContactRepository.queryContacts(getActivity(), null, false, filterGroup) : null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
