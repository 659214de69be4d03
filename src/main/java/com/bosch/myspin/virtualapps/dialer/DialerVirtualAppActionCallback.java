package com.bosch.myspin.virtualapps.dialer;

import android.support.v4.app.Fragment;

/**
 * Actions of the dialpad that its host activity carries out.
 */
public interface DialerVirtualAppActionCallback {

    /**
     * Shows the screen on top of the current one.
     */
    void showFragment(Fragment fragment);

    /**
     * Calls the number; the name is shown for the call.
     */
    void startCall(String name, String number);
}
