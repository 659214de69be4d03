/*
 * Uses the cursor list of ContactListAdapter with a selection listener, so a click reports the
 * contact id through onContactSelected.
 */
package com.bosch.myspin.virtualapps.contacts.adapter;

import com.bosch.myspin.connectedcommon.scroll.adapter.OnItemSelectedListener;

/**
 * Shows the contacts found by a search; picking one reports its id to the listener.
 */
public class ContactsSearchAdapter extends ContactListAdapter {

    public ContactsSearchAdapter(OnItemSelectedListener<Integer> listener) {
        super(listener);
    }
}
