package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The class {@code AddressSearcher} has the responsibility to find addresses that match the specific search query.
 * It does not use an asynchronous task for sending requests but leaves this responsibility to the used geocoder.
 * While running a loop is used keeping the current thread busily waiting for the results of the actual geocoder.
 * This class is intended to be used within an {@link android.os.AsyncTask} running in another thread.
 */
public class AddressSearcher implements MapWrapper.PlaceSearchResults, GeocoderCallback {

    /**
     * The address list where the results of the current search are stored.
     */
    private ArrayList<Address> results = new ArrayList<>();

    /**
     * Flag showing whether the search is still running.
     */
    private boolean searching;

    /**
     * GeocoderAsyncTask running the system or Google geocoder.
     */
    private GeocoderAsyncTask geocodeTask;

    /**
     * Reads the search query received from the user and tries to find address that match the given search query.
     *
     * @param context  the context
     * @param provider the provider asked first to search for places
     * @param query    the query to search for
     * @return ArrayList with addresses that match the search query.
     */
    public ArrayList<Address> findAddresses(Context context,
                                     SelectionListener provider, CharSequence query) {
        // results is never cleared, so repeated calls on one instance return accumulated
        // addresses.
        searching = true;

        // Create a new geocoder to perform the geocoding operation.
        geocodeTask = new GeocoderAsyncTask(context, this, query.toString());

        // Try to get search result from the application searching for a place,
        // fall back to geocoder if not available.
        boolean executed = provider.onItemSelected(this, query.toString());
        // True means the provider took the search and answers through onSearchForPlacesFinished;
        // false starts the geocoder here. Either way geocodeTask runs at most once, as an
        // AsyncTask requires.
        if (!executed) {
            // execute the task to fetch results from geocoder
            geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // wait in the thread for this task to finish
        while (searching && !Thread.currentThread().isInterrupted()) {
            try {
                // Polls every 500 ms until a callback or cancelSearch clears searching.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt cancels the search and restores the interrupt flag, which also ends
                // the loop.
                cancelSearch();
                Thread.currentThread().interrupt();
            }
        }
        return results;
    }

    /**
     * Places search results are received via asynchronous call and added to the results of this searcher.
     *
     * @param placesToAdd  the places that are matched to the search query
     * @param searchStatus the status of the search
     */
    @Override
    public void onSearchForPlacesFinished(ArrayList<PlaceResult> placesToAdd,
            String searchStatus) {

        // Any status other than "OK" falls back to the geocoder, even if places were delivered
        // with it.
        if (searchStatus.equals("OK")) {
            // search was successful, stop here
            searching = false;

            for (PlaceResult place : placesToAdd) {
                Address addr = new Address(Locale.getDefault());
                addr.setLatitude(place.getLocation().getLatitude());
                addr.setLongitude(place.getLocation().getLongitude());
                String placeName = place.getPlaceName();
                int index = 0;
                if (!place.getAddress().startsWith(placeName)) {
                    addr.setAddressLine(0, place.getPlaceName());
                    index = 1;
                }
                addr.setAddressLine(index, place.getAddress());
                results.add(addr);
            }
        } else {
            // everything else - try to resolve using the geocoder
            geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Cancels the current search.
     */
    public void cancelSearch() {
        // The flag is cleared first, so the wait loop ends even if the task never started.
        searching = false;
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }
    }

    /**
     * The gecoding task returns search results.
     * @param addresses the addresses that match the search query.
     * @param status the resulting status of the search.
     */
    @Override
    public void onGeocodeResult(List<Address> addresses, int status) {
        if (addresses != null) {
            results.addAll(addresses);
        }
        // Any status, including timeout or cancel, ends the wait; a null list adds nothing.
        searching = false;
    }
}
