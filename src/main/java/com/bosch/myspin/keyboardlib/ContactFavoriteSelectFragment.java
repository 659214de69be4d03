/*
 * Lists all contacts so one can be picked as a new favorite. It builds on ContactListFragment but
 * keeps only the search button, enables the header action for going back, and wires focus between
 * that button and the list. It loads contacts through its own task, which passes true as the third
 * loadContacts argument. A contact picked here, or through ContactFavoriteSearchFragment, opens
 * ContactDetailsFragment, where choosing an entry stores the favorite.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Based on the contact list fragment, used to pick a contact for the favorites; only offers a search button
 */
public class ContactFavoriteSelectFragment extends ContactListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleView.setText(getResources().getString(AppResources.string.contacts_favorites_select_title));
        titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), AppResources.color.title_text));
        // Overrides the false set by the parent's onCreateView, which has already run through
        // super.
        setHeaderActionEnabled(true);
        // Starts with the list as the remembered focus target, so the parent's setListFocus(true)
        // focuses the list rather than the search button.
        focusedView = recyclerView;
        return view;
    }

    /**
     * Replaces the parent's two-button header. No favorites button is created, so favoritesButton
     * stays null and the parent's null checks skip it.
     */
    @Override
    protected void addButtons(LayoutInflater inflater, ViewGroup container) {
        // The button height is used as the layout height of the search button.
        int margin = (int) DisplayUtils.getButtonHeight();
        searchButton =
                (ImageView) inflater.inflate(AppResources.layout.search_button, container, false);
        buttonContainer.addView(searchButton);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.height = margin;
        searchButton.setLayoutParams(layoutParams);
        searchButton.setOnClickListener(this);
    }

    /**
     * Overridden because the parent's version also links favoritesButton, which is never created
     * here. The parent's onCreateView and setButtonsEnabled both call this.
     */
    @Override
    protected void updateFocusIds() {
        boolean isRTL = (getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL);
        searchButton.setNextFocusForwardId(recyclerView.getId());
        searchButton.setNextFocusDownId(recyclerView.getId());
        recyclerView.setNextFocusUpId(searchButton.getId());
        // In RTL, ALIGN_PARENT_END puts the search button at the left edge, so right from it stays
        // on itself and left goes to the list; LTR mirrors this.
        if (isRTL) {
            searchButton.setNextFocusRightId(searchButton.getId());
            searchButton.setNextFocusLeftId(recyclerView.getId());
            recyclerView.setNextFocusRightId(searchButton.getId());
            recyclerView.setNextFocusLeftId(recyclerView.getId());
        } else {
            searchButton.setNextFocusLeftId(searchButton.getId());
            searchButton.setNextFocusRightId(recyclerView.getId());
            recyclerView.setNextFocusRightId(recyclerView.getId());
            recyclerView.setNextFocusLeftId(searchButton.getId());
        }
    }

    @Override
    protected void onHeaderAction() {
        contactCallback.navigateBack();
    }

    @Override
    public void onClick(View view) {
        // Any other view falls through to the parent. The parent runs the base onClick and
        // compares the view against favoritesButton, which is null here.
        if (view == searchButton) {
            contactCallback.showFragment(new ContactFavoriteSearchFragment());
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onItemClicked(Integer contactId) {
        // Unlike the parent, which uses BaseContactDetailsFragment.createDetailsFragment, this
        // opens the favorite-adding details screen.
        contactCallback.showFragment(ContactDetailsFragment.newInstance(contactId));
    }

    @Override
    protected void startLoadTask() {
        // The parent's initAdapter calls this after binding the adapter. The inherited
        // onPostExecute hands the result to contactListAdapter.
        loadTask = new SelectLoadTask();
        loadTask.execute();
    }

    @Override
    public String getScreenName() {
        return "ContactsFavoriteSelect";
    }

    private class SelectLoadTask extends ContactListLoadTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ContactRepository.ContactList doInBackground(Void... params) {
            // Worker threads are reused, and Looper.prepare throws if the thread already has a
            // Looper, so it is prepared only once.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            if (getActivity() != null) {
                // The third argument is true here, where the parent's task passes false. A
                // detached fragment yields null, which is passed on to setContacts.
                return ContactRepository.loadContacts(getActivity(), null, true, null);
            }
            return null;
        }
    }
}
