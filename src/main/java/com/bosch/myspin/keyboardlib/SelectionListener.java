/*
 * Callbacks for choosing an index, an address or a place search result.
 */
package com.bosch.myspin.keyboardlib;

import android.location.Address;

public interface SelectionListener {

    void onIndexSelected(int index);
    void onAddressSelected(Address address);
    boolean onItemSelected(MapWrapper.PlaceSearchResults item, String text);
}
