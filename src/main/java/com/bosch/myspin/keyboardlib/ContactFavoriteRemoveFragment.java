/*
 * Reuses the favorites list screen but turns each tap into a confirmation dialog that can delete
 * the tapped favorite. onCreateView relabels the inherited view and initAdapter swaps in a
 * FavoritesAdapter with other flags. onItemClicked builds a two-button dialog through
 * DialogFactory and shows it through focusManager.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Presents the same list as the favorites fragment, but selecting an entry will trigger the Remove operation
 */
public class ContactFavoriteRemoveFragment extends ContactFavoritesFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleView.setText(getResources().getString(AppResources.string.contacts_favorites_remove_title));
        scrollBar.setThumbColor(android.support.v4.content.ContextCompat.getColor(getActivity(), AppResources.color.scrollbar_thumb));
        return view;
    }

    @Override
    protected void initAdapter() {
        // Replaces the parent's adapter, which uses the flags true, false, with the reverse. The
        // parent's onCreate calls this, so the swap happens before onResume binds the adapter to
        // the list.
        adapter = new com.bosch.myspin.virtualapps.contacts.adapter.FavoritesAdapter(this, false, true);
    }

    @Override
    public void onItemClicked(final ContactSearchResult contact) {
        String format = getResources().getString(AppResources.string.contacts_favorites_remove_message);
        // The localized format gets the contact's name as its only argument; for example, a format
        // "Remove %s?" with name "Ann" yields "Remove Ann?".
        String message = String.format(format, contact.getContact().getName());
        FocusAwareDialog dialog =
                DialogFactory
                        .newTitledMessageDialog(getActivity(), AppResources.style.dialog)
                        .setMessage(message)
                        .addButton(
                                0,
                                getResources().getString(AppResources.string.dialog_cancel),
                                new DialogFactory.OnButtonClickListener() {
                                    @Override
                                    public void onClick(FocusAwareDialog dialog, int id) {
                                        // Cancel only closes the dialog; the favorites are
                                        // untouched.
                                        focusManager.dismissDialog(dialog);
                                    }
                                }, true)
                        .addColoredButton(
                                1,
                                getResources().getString(AppResources.string.contacts_favorites_remove_button),
                                android.support.v4.content.ContextCompat.getColor(getActivity(), AppResources.color.remove_button),
                                new DialogFactory.OnButtonClickListener() {
                                    @Override
                                    public void onClick(FocusAwareDialog dialog, int id) {
                                        // The favorite is deleted before navigateBack, so a screen
                                        // that reloads favorites on resume, as
                                        // ContactFavoritesFragment does, no longer lists it.
                                        ContactRepository.removeFavorite(getActivity(), contact);
                                        contactCallback.navigateBack();
                                        focusManager.dismissDialog(dialog);
                                    }
                                }, false).build();
        // Runs before showDialog, while the list still holds focus.
        updateFocusTarget();
        focusManager.showDialog(dialog);
    }

    @Override
    public String getScreenName() {
        return "ContactsFavoritesRemove";
    }
}
