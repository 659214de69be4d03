package com.bosch.myspin.serversdk;

import android.os.Bundle;

/**
 * Listener for the version information of the connected head unit.
 */
public interface IviInfoListener {

    /**
     * Called with the extras of the IVI versions info broadcast (EXTRA_IVI_* keys).
     *
     * @param data the version info
     */
    void onIviInfoReceived(Bundle data);
}
