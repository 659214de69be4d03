/*
 * Two-wheeler contact details screen. newInstance puts the optional contact id into the arguments
 * under "ContactId", leaving no arguments for a null id, and createAdapter builds the details
 * adapter with the flag pair true, false.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

import com.bosch.myspin.virtualapps.contacts.adapter.ContactDetailsAdapter;

public class ContactsTwoWheelerDetailsFragment extends ContactDetailsFragment {
    public static ContactsTwoWheelerDetailsFragment newInstance(final Integer contactId) {
        final ContactsTwoWheelerDetailsFragment detailFragment = new ContactsTwoWheelerDetailsFragment();

        if (contactId != null) {
            final Bundle args = new Bundle();
            args.putInt("ContactId", contactId);
            detailFragment.setArguments(args);
        }

        return detailFragment;
    }

    @Override
    protected void createAdapter(final ContactInfo contactInfo) {
        adapter = new ContactDetailsAdapter(this, contactInfo, true, false);
    }

    @Override
    public String getScreenName() {
        return "ContactsTwoWheelerDetails";
    }

}
