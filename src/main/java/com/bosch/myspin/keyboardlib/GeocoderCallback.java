package com.bosch.myspin.keyboardlib;

import android.location.Address;

import java.util.List;

/**
 * Interface to use as listener for when the Geocoder deliver a result.
 */
public interface GeocoderCallback {

    /**
     * The geocode process is completed and this task delivers the result and a status code to give
     * additional information about the resulting address list.
     *
     * @param addressList the result of the geocoding process
     * @param status      the error status of this geocode process, see each status code separately for details.
     */
    void onGeocodeResult(List<Address> addressList, int status);

    /**
     * The geocode process is not completed.
     */
    int STATUS_IN_PROGRESS = -1;

    /**
     * The operation has been finished and the result contains a non-empty address list.
     */
    int STATUS_OK = 0;

    /**
     * The operation has been finished but no address was found to match the query.
     */
    int STATUS_NO_RESULT = 1;

    /**
     * The operation has been cancelled from outside.
     */
    int STATUS_CANCELED = 2;

    /**
     * The operation has been cancelled because no network connection was established.
     */
    int STATUS_NO_NETWORK = 3;

    /**
     * The operation has been cancelled because the timeout for the search was reached and is no longer waiting for the responses.
     */
    int STATUS_TIMEOUT = 4;
}
