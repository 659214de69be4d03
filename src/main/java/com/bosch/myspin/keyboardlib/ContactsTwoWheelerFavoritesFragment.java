/*
 * Favorites list for the two-wheeler layout that sends the add and remove entries to their own
 * screens. Both entries are matched by reference against the adapter's constants and set
 * pendingAction to 1 before navigating; every other item goes to the parent handler.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.virtualapps.contacts.adapter.FavoritesAdapter;

public class ContactsTwoWheelerFavoritesFragment extends ContactFavoritesFragment {

    @Override
    public void onItemClicked(final ContactSearchResult action) {
        if (action == FavoritesAdapter.ADD_ITEM) {
            pendingAction = 1;

            contactCallback.showFragment(ContactsTwoWheelerFavoritesSelectFragment.newInstance(null));
        } else if (action == FavoritesAdapter.REMOVE_ITEM) {
            pendingAction = 1;

            contactCallback.showFragment(new ContactFavoriteRemoveFragment());
        } else {
            super.onItemClicked(action);
        }
    }

    @Override
    public String getScreenName() {
        return "ContactsTwoWheelerFavorites";
    }
}
