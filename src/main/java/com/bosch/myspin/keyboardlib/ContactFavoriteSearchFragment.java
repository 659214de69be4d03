/*
 * Reuses the contact search but opens the favorite-adding details screen for a picked contact
 * instead of the usual one.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Extension of the ContactsSearchFragment class
 */
public class ContactFavoriteSearchFragment extends ContactsSearchFragment {
    @Override
    public void onContactSelected(Integer contactId) {
        actionCallback.showFragment(ContactDetailsFragment.newInstance(contactId));
    }

    @Override
    public String getScreenName() {
        return "ContactsFavoriteSearch";
    }
}
