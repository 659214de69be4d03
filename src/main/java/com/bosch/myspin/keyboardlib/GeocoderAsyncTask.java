package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class {@code GeocoderAsyncTask} takes care of making the geocoding process asynchronous by
 * using an AsyncTask.
 */
public class GeocoderAsyncTask extends AsyncTask<String, Void, List<Address>> {

    /**
     * The geocoder this class uses to resolve the {@code Address} of the defined location.
     */
    private Geocoder geocoder;

    /**
     * The context.
     */
    private Context context;

    /**
     * The search query.
     */
    private String query;

    /**
     * The query, URL-encoded as UTF-8, with spaces encoded as %20.
     */
    private String encodedQuery;

    /**
     * The callback the results are delivered to.
     */
    private GeocoderCallback callback;

    /**
     * This timer will be used to check if a search has been performed successfully or timed out
     * after a certain time span.
     */
    private Timer timeoutTimer;

    /**
     * Status that will be delivered together with the query result in the {@link #deliverResults(List)} call.
     */
    private int errorStatus = GeocoderCallback.STATUS_IN_PROGRESS;

    /**
     * query must not be null; onPreExecute dereferences it.
     */
    public GeocoderAsyncTask(Context context, GeocoderCallback callback, String query) {
        this.query = query;
        this.context = context;
        this.callback = callback;

        geocoder = new Geocoder(context);
    }

    @Override
    protected void onPreExecute() {
        // Newlines become spaces before encoding; this cleaned text is also what the platform
        // geocoder receives.
        query = query.replace("\n", " ");
        try {
            // URLEncoder encodes spaces as '+', which is turned into %20, e.g. "Main St 5" becomes
            // "Main%20St%205". UTF-8 is always supported on Java, so the catch does not run in
            // practice.
            encodedQuery = URLEncoder.encode(query, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        if (isNetworkAvailable()) {
            // create a timer that cancels the task after a given timeout
            // if no network connection is available it is not necessary to schedule a cancel timer
            timeoutTimer = new Timer("GeocoderTimeout");
            // Runs on the timer thread after 15 000 ms. The status is set before cancel, so
            // onGeocodeCancelled keeps TIMEOUT.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    errorStatus = GeocoderCallback.STATUS_TIMEOUT;
                    GeocoderAsyncTask.this.cancel(true);
                }
            }, 1000 * 15);
        } else {
            errorStatus = GeocoderCallback.STATUS_NO_NETWORK;
            // The task is cancelled before its work starts; the callback then receives an empty
            // list with STATUS_NO_NETWORK.
            cancel(true);
        }
    }

    /**
     * Test whether or not a network connection is established.
     *
     * @return true if connected to any form of network, else false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A connection still being established also counts as available.
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        } else {
            return false;
        }
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        if (Geocoder.isPresent()) {
            List<Address> addresses;
            try {
                // At most 10 results come from the platform geocoder; an empty list or an
                // IOException falls through to the web request.
                addresses = geocoder.getFromLocationName(query, 10);
                if (addresses != null && !addresses.isEmpty()) {
                    // System geocoder found addresses, return
                    return addresses;
                }
            } catch (IOException e) {
                // not handling here, the Google geocoder is tried below
                e.printStackTrace();
            }
        }

        // System geocoder not available or without results, use Google geocoder
        JSONObject jsonObject = fetchGeocoderJson(encodedQuery);
        // Fetching and parsing never return null; failures end as an empty list.
        return parseAddresses(jsonObject);
    }

    @Override
    protected void onPostExecute(List<Address> addressList) {
        deliverResults(addressList);
    }

    @Override
    protected void onCancelled(List<Address> addressList) {
        onGeocodeCancelled(addressList);
    }

    /**
     * This method will be called when the task is finished.
     *
     * @param addressList the result of the geocoding process.
     */
    protected void deliverResults(List<Address> addressList) {
        // The timer is cancelled on both completion paths, so it cannot cancel an already finished
        // task.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // A cancelled task keeps its existing status; otherwise the status follows from the list
        // size.
        if (!(isCancelled() || errorStatus == GeocoderCallback.STATUS_CANCELED)) {
            if (addressList == null || addressList.size() <= 0) {
                errorStatus = GeocoderCallback.STATUS_NO_RESULT;
            } else {
                errorStatus = GeocoderCallback.STATUS_OK;
            }
        }
        query = query.replace(" ", "\n").replace("%20", " ");
        if (callback != null) {
            callback.onGeocodeResult(addressList, errorStatus);
        }

    }

    protected void onGeocodeCancelled(List<Address> addressList) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // TIMEOUT and NO_NETWORK were set before cancel and are kept; any other cancel reports
        // STATUS_CANCELED.
        if (errorStatus != GeocoderCallback.STATUS_TIMEOUT && errorStatus != GeocoderCallback.STATUS_NO_NETWORK) {
            errorStatus = GeocoderCallback.STATUS_CANCELED;
        }
        if (callback != null) {
            // The callback never receives null on cancellation.
            if (addressList == null) {
                addressList = new ArrayList<>();
            }
            callback.onGeocodeResult(addressList, errorStatus);
        }
        super.onCancelled(addressList);
    }

    /**
     * Fetch address data via the Google geocoder web api.
     *
     * @param query the search query
     * @return a json object containing the result of the server
     */
    private static JSONObject fetchGeocoderJson(String query) {
        JSONObject output = new JSONObject();
        try {
            Locale l = Locale.getDefault();
            URL url = new URL(String.format(
                    "https://maps.google.com/maps/api/geocode/json?address=%s&ka&sensor=false&language=%s",
                    query, l.getLanguage()));

            StringBuilder jsonString = new StringBuilder();
            // Each byte becomes one char, so multi-byte UTF-8 text arrives split across several
            // chars; parseAddresses reassembles it.
            try (InputStream in = url.openStream()) {
                int c;
                while ((c = in.read()) != -1) {
                    jsonString.append((char) c);
                }
            } catch (IOException e) {
                Log.e("MS:GeocoderAsyncTask", "An errror occured while reading the data from the http request.");
            }
            // After a read error the buffer may be empty or partial; parsing it throws
            // JSONException, and an empty JSONObject is returned.
            output = new JSONObject(jsonString.toString());
        } catch (MalformedURLException e) {
            Log.e("MS:GeocoderAsyncTask", "Exception while handling the geocoder URL.", e);
        } catch (JSONException e) {
            Log.e("MS:GeocoderAsyncTask", "An errror occured while reading the data from the http response.");
        }
        return output;
    }

    /**
     * Parses the json object to create an array of addresses.
     *
     * @param ob the json object to parse the addresses from
     * @return the list of parsed addresses
     */
    private static ArrayList<Address> parseAddresses(JSONObject ob) {
        ArrayList<Address> addresses = new ArrayList<>();
        if (ob != null) {
            try {
                // An object without "results", such as the empty one from a failed fetch, yields
                // an empty list.
                JSONArray results = (JSONArray) ob.get("results");
                for (int i = 0; i < results.length(); i++) {
                    try {
                        // A result missing geometry, location or formatted_address throws
                        // JSONException, which ends the loop at the outer catch; results parsed
                        // before it are kept.
                        Double lngD = ((JSONArray) ob.get("results")).getJSONObject(i)
                                .getJSONObject("geometry").getJSONObject("location").getDouble(
                                        "lng");
                        Double latD = ((JSONArray) ob.get("results")).getJSONObject(i)
                                .getJSONObject("geometry").getJSONObject("location").getDouble(
                                        "lat");
                        String addressString = ((JSONArray) ob.get("results")).
                                getJSONObject(i).getString("formatted_address");
                        // Turns the byte-per-char string back into its bytes and decodes them as
                        // UTF-8, e.g. the two chars from the bytes of "ü" become one "ü".
                        addressString = new String(addressString.getBytes("ISO-8859-1"), "UTF-8");
                        Address a = new Address(Locale.getDefault());
                        a.setLatitude(latD);
                        a.setLongitude(lngD);
                        a.setAddressLine(0, addressString);
                        addresses.add(a);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(GeocoderAsyncTask.class.toString(),
                                "Charset for address string is not supported.");
                    }
                }
            } catch (JSONException e) {
                Log.e(GeocoderAsyncTask.class.toString(),
                        "Couldn't resolve json string.");
            }
        }
        return addresses;
    }
}
