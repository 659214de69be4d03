package com.bosch.myspin.virtualapps.maps;

import com.bosch.myspin.keyboardlib.BaseFragment;

/**
 * Actions of the maps app's screens that its activity carries out.
 */
public interface MapsAppActionCallback {

    /**
     * Shows a screen over the map.
     */
    void openFragment(BaseFragment fragment);

    /**
     * Closes the screen shown over the map.
     */
    void closeFragment();
}
