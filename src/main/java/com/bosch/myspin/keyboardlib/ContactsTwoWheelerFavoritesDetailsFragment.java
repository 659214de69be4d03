/*
 * Favorites variant of the two-wheeler contact details. It keeps its parent's argument handling
 * but sets a different title and builds the details adapter with the flags false, true. Each click
 * builds a ContactSearchResult from the stored contactId, the number taken from the clicked item
 * and the item's value, and passes it to ContactRepository.openContact. It then records the
 * favorites screen through the callback.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.virtualapps.contacts.adapter.ContactDetailsAdapter;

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
        // Set after the parent view is built, so this title replaces whatever the parent set.
        titleView.setText(getResources().getString(R.string.favorites_details_title));
        return view;
    }

    @Override
    protected void createAdapter(final ContactInfo contactInfo) {
        adapter = new ContactDetailsAdapter(this, contactInfo, false, true);
    }

    @Override
    public void onItemClicked(final ContactDetailsAdapter.Item item) {
        String phoneNumber;

        if (item instanceof ContactDetailsAdapter.PairItem) {
            // A PairItem's data holds the number as its second value.
            phoneNumber = (String) ((CellCoordinates) ((ContactDetailsAdapter.PairItem) item).getData()).second;
            ContactRepository.openContact(getActivity(), new ContactSearchResult(contactId, phoneNumber, item.getValue()));
        } else if (item instanceof ContactDetailsAdapter.InfoItem) {
            // For an InfoItem, the number is the value of its info entry.
            phoneNumber = ((ContactDetailsAdapter.InfoItem) item).getInfo().getValue();
            ContactRepository.openContact(getActivity(), new ContactSearchResult(contactId, phoneNumber, item.getValue()));
        }
        // Tracked for every click, including item types that open nothing.
        contactCallback.trackScreen("ContactsTwoWheelerFavorites");
    }

    @Override
    public String getScreenName() {
        return "ContactsTwoWheelerFavoritesDetails";
    }
}
