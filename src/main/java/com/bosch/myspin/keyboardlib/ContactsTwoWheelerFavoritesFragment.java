package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.virtualapps.contacts.adapter.ContactActions;

public class ContactsTwoWheelerFavoritesFragment extends ContactFavoritesFragment {

    @Override
    public void onItemAction(final ContactSearchResult action) {
        // Both handled actions set pendingAction before navigating; any other action is handled by
        // the superclass.
        if (action == ContactActions.ADD_TO_FAVORITES) {
            pendingAction = 1;

            // A null filter opens the unfiltered, grouped selection list.
            contactCallback.showFragment(ContactsTwoWheelerFavoritesSelectFragment.newInstance(null));
        } else if (action == ContactActions.SHOW_FAVORITE_REMOVE) {
            pendingAction = 1;

            contactCallback.showFragment(new ContactFavoriteRemoveFragment());
        } else {
            super.onItemAction(action);
        }
    }

    @Override
    public String getScreenName() {
        return "ContactsTwoWheelerFavorites";
    }
}
