package com.bosch.myspin.virtualapps.contacts.callback;

import com.bosch.myspin.keyboardlib.DialogFactory;
import com.bosch.myspin.keyboardlib.FocusAwareDialog;

/**
 * Permission requests of the contacts and dialer screens, shown by their host activity.
 */
public interface ContactsActionCallback {

    /**
     * Shows a dialog explaining a missing permission; its confirm button calls the listener.
     */
    void showPermissionDialog(String message, DialogFactory.OnButtonClickListener confirmListener);

    /**
     * Called when the user confirmed the permission dialog: closes it and asks for the permission
     * on the phone.
     */
    void onPermissionConfirmed(FocusAwareDialog dialog);
}
