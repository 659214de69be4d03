package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.virtualapps.contacts.adapter.ContactDetailsAdapter;
import com.bosch.myspin.virtualapps.contacts.adapter.items.CalendarItem;
import com.bosch.myspin.virtualapps.contacts.adapter.items.ContactItem;
import com.bosch.myspin.virtualapps.contacts.adapter.items.NumberItem;

public class ContactsTwoWheelerFavoritesDetailsFragment extends ContactsTwoWheelerDetailsFragment {
    public static ContactsTwoWheelerFavoritesDetailsFragment newInstance(final Integer contactId) {
        final ContactsTwoWheelerFavoritesDetailsFragment detailFragment = new ContactsTwoWheelerFavoritesDetailsFragment();

        if (contactId != null) {
            final Bundle args = new Bundle();
            args.putInt("ContactId", contactId);
            detailFragment.setArguments(args);
        }

        return detailFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Replaces the title set by the superclass, so it must run after super.onCreateView.
        titleView.setText(getResources().getString(R.string.favorites_details_title));
        return view;
    }

    @Override
    protected void setupAdapter(final ContactInfo contactInfo) {
        adapter = new ContactDetailsAdapter(this, contactInfo, false, true);
    }

    @Override
    public void onItemClicked(final ContactItem item) {
        String phoneNumber;

        if (item instanceof NumberItem) {
            // A NumberItem's data must be a CellCoordinates whose value is a String; anything else
            // throws ClassCastException.
            phoneNumber = (String) ((CellCoordinates) ((NumberItem) item).getData()).value;
            ContactRepository.openContact(getActivity(), new ContactSearchResult(contactId, phoneNumber, item.getDataId()));
        } else if (item instanceof CalendarItem) {
            phoneNumber = ((CalendarItem) item).getEntry().getNumber();
            // Other item types open nothing, but the screen is still tracked.
            ContactRepository.openContact(getActivity(), new ContactSearchResult(contactId, phoneNumber, item.getDataId()));
        }
        contactCallback.trackScreen("ContactsTwoWheelerFavorites");
    }

    @Override
    public String getScreenName() {
        return "ContactsTwoWheelerFavoritesDetails";
    }
}
