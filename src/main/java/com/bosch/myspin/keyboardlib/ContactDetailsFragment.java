/*
 * Shows one contact's entries under a favorites-details title and turns a tapped entry into a
 * stored favorite. createAdapter supplies the adapter for the loaded contact info. onItemClicked
 * builds a ContactSearchResult from the contact id and the item's type and value, saves it through
 * ContactRepository, and jumps back to the ContactsFavorites screen.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Presents the details of a contact; selecting an entry adds it to the favorites
 */
public class ContactDetailsFragment extends BaseContactDetailsFragment {
    /**
     * A null id leaves the fragment with no arguments at all, so the "ContactId" key is absent
     * rather than set to a default.
     */
    public static ContactDetailsFragment newInstance(Integer contactId) {
        ContactDetailsFragment fragment = new ContactDetailsFragment();
        if (contactId != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("ContactId", contactId);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleView.setText(getResources().getString(AppResources.string.contacts_favorites_details_title));
        titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), AppResources.color.title_text));
        return view;
    }

    @Override
    protected void createAdapter(ContactInfo contactInfo) {
        adapter = new com.bosch.myspin.virtualapps.contacts.adapter.ContactDetailsAdapter(this, contactInfo, false, true);
    }

    /**
     * Whichever item type is picked, it is stored as a favorite of the contact, then the favorites
     * screen is shown.
     */
    @Override
    public void onItemClicked(com.bosch.myspin.virtualapps.contacts.adapter.ContactDetailsAdapter.Item item) {
        if (item instanceof com.bosch.myspin.virtualapps.contacts.adapter.ContactDetailsAdapter.PairItem) {
            // Pair items carry CellCoordinates whose first value is used as the phone type string.
            CellCoordinates cellCoordinates = (CellCoordinates) ((com.bosch.myspin.virtualapps.contacts.adapter.ContactDetailsAdapter.PairItem) item).getData();
            String phoneType = (String) cellCoordinates.first;
            // contactId here is the inherited field. The saved value is the item's own value.
            ContactRepository.addFavorite(getActivity(), new ContactSearchResult(contactId, phoneType, item.getValue()));
        } else if (item instanceof com.bosch.myspin.virtualapps.contacts.adapter.ContactDetailsAdapter.InfoItem) {
            // For info items, the slot that pair items fill with a phone type takes the
            // CalendarEventInfo value instead.
            CalendarEventInfo calendarInfo = ((com.bosch.myspin.virtualapps.contacts.adapter.ContactDetailsAdapter.InfoItem) item).getInfo();
            ContactRepository.addFavorite(getActivity(), new ContactSearchResult(contactId, calendarInfo.getValue(), item.getValue()));
        }
        // Runs after every click, including item kinds matched by neither branch, so an unknown
        // item still leaves this screen without saving anything.
        dialogManager.returnToScreen("ContactsFavorites");
    }

    @Override
    public String getScreenName() {
        return "ContactsFavoritesDetails";
    }
}
