/*
 * Picks the start screen of the inherited contacts activity for the dialer and routes startCall to
 * the same onCallRequested that the contacts screens use.
 */
package com.bosch.myspin.virtualapps.dialer;

import android.support.v4.app.Fragment;

import com.bosch.myspin.keyboardlib.DialpadFragment;
import com.bosch.myspin.keyboardlib.TwoWheelerDialerFragment;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.virtualapps.contacts.ContactsActivity;

/**
 * The dialer app of the car screen: the dialpad, with the recent calls; a two-wheeler or a
 * moving vehicle gets the recent calls one at a time. Calls are placed as in the contacts app.
 */
public class DialerActivity extends ContactsActivity implements DialerVirtualAppActionCallback {

    @Override
    protected Fragment createStartFragment() {
        // Checked only when the start screen is created, so a later change of the driving state
        // does not swap it.
        if (isVehicleMoving() || SdkInfo.getInstance().isTwoWheeler()) {
            return new TwoWheelerDialerFragment();
        }
        return new DialpadFragment();
    }

    @Override
    public void startCall(String name, String number) {
        onCallRequested(name, number);
    }
}
