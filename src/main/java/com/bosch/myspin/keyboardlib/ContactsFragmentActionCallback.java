/*
 * Host callbacks for a chosen phone number and for a contact that could not be found.
 */
package com.bosch.myspin.keyboardlib;

public interface ContactsFragmentActionCallback {
    void onContactSelected(String contactName, String number);
    void onContactNotFound();
}
