package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.virtualapps.common.search.RecentSearchStore;
import com.bosch.myspin.virtualapps.common.search.SearchEntry;
import com.bosch.myspin.virtualapps.common.search.SearchFragment;
import com.bosch.myspin.virtualapps.maps.MapsAppActionCallback;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This search fragment provides the UI and handling for user input, showing recent searches
 * and results.
 * The actual searching is done by an {@link AddressSearcher}.
 */
public class MapsSearchFragment
        extends SearchFragment
        implements ItemClickListener<Address> {

    /**
     * The list with the 5 latest searches followed by the default entry.
     */
    private ArrayList<SearchEntry> recentSearches;
    /**
     * The listener where the user's selection should be forwarded to.
     */
    private SelectionListener searchProvider;
    /**
     * The (fragment) parent activity when attached to.
     */
    private MapsAppActionCallback mapsCallback;

    /**
     * Expects the ArrayList<Address> produced by the query task; any other type fails the
     * unchecked cast.
     */
    @Override
    protected void onSingleResult(Object entry) {
        selectFirstAddress((ArrayList<Address>) entry);
    }

    @Override
    public void onAttach(Context context) {
        // mapsCallback stays null when the host does not implement MapsAppActionCallback, and the
        // close paths below use it without a check.
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, an error is logged.
        if (context instanceof MapsAppActionCallback) {
            mapsCallback = (MapsAppActionCallback) context;
        } else {
            Log.e("MySpin:MapsSearch", context.toString()
                    + " must implement MapsAppActionCallback");
        }
    }

    /**
     * Sets the listener for when geocoding returns one or more results.
     *
     * @param listener the listener to use
     */
    public void setSearchProvider(final SelectionListener listener) {
        this.searchProvider = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This default entry is appended last when recent searches load, removed before saving,
        // and re-added on clear, so this one object must serve all three.
        String searchText = getResources().getString(AppResources.StringIds.maps_search_default_entry);
        selectedItem = new SearchEntry(searchText);

        // Set up the main list as results of geocoding
        resultAdapter = new AddressListAdapter(this, false);
        // The recent list adapter shares the default entry object with recentSearches.
        recentSearchAdapter = new SearchResultAdapter(itemListener, selectedItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        setLiveSearch(false);
        // Progress is shown by the dialog GeocodeSearchTask opens, so the list's own indicator is
        // removed.
        listView.setLoadingIndicator(null);

        // set app colors:
        keyboardButton.setImageResource(AppResources.DrawableIds.maps_keyboard_button);
        keyboardButton.setBackgroundResource(AppResources.ColorIds.maps_keyboard_button_background);
        clearButton.setBackgroundResource(AppResources.DrawableIds.maps_clear_button_background_alt);
        clearButton.setBackgroundResource(AppResources.DrawableIds.maps_clear_button_background);
        headerIcon.setImageResource(AppResources.DrawableIds.maps_header_icon);
        searchEdit.setHint(getString(AppResources.StringIds.maps_search_hint));
        searchEdit.setHintTextColor(ContextCompat.getColor(getActivity(),
                AppResources.ColorIds.maps_search_hint_text));
        searchEdit.setTextColor(ContextCompat.getColor(getActivity(),
                AppResources.ColorIds.maps_text));
        focusView.setBackgroundResource(AppResources.DrawableIds.maps_focus_background);
        scrollBar.setThumbColor(
                ContextCompat.getColor(getActivity(), AppResources.ColorIds.maps_scroll_thumb));
        headerIcon.setBackgroundResource(AppResources.DrawableIds.maps_header_icon_background);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        updateFocusOrder();
    }

    @Override
    public void onFragmentHidden() {
        super.onFragmentHidden();
        updateFocusOrder();
    }

    @Override
    protected void onCloseRequested() {
        mapsCallback.closeFragment();
    }

    /**
     * Is called when the user selected an address from the autocomplete list and forwards the event
     * to the navigation fragment.
     *
     * @param address the selected address
     */
    public void onItemClicked(final Address address) {
        // The fragment closes before the address is forwarded; both mapsCallback and
        // searchProvider must be set by then.
        mapsCallback.closeFragment();
        searchProvider.onAddressSelected(address);
    }

    /**
     * Selects the first address from the given option and forwards the event
     * to the navigation fragment.
     *
     * @param addresses the addresses to select the first item from
     */
    protected void selectFirstAddress(final ArrayList<Address> addresses) {
        // Needs a non-empty list; an empty one throws IndexOutOfBoundsException from get(0).
        onItemClicked(addresses.get(0));
    }

    /**
     * Adds the query to the recent searches list.
     *
     * @param query the query to search for
     */
    @Override
    protected void performSearch(final String query) {
        // add the query to the recent entries
        if (null != recentSearches) {
            // remove the entry if it already exists to have it at the first position
            Iterator<SearchEntry> iterator = recentSearches.iterator();
            // Until the recent list has loaded, the query is not recorded at all. Every entry
            // equal to the query is removed, so a repeated search only moves to the front and
            // never appears twice.
            while (iterator.hasNext()) {
                SearchEntry element = iterator.next();
                if (element.getText().equals(query)) {
                    iterator.remove();
                }
            }
            // The capacity is six: five searches plus the default entry last. Example: [a, b, c,
            // d, e, default] with query f drops e at index 4 and ends as [f, a, b, c, d, default].
            // A repeated query already shrank the list above, so nothing is trimmed then.
            if (recentSearches.size() == 6) {
                // remove the oldest search, the default entry stays at the end
                recentSearches.remove(4);
            }
            recentSearches.add(0, new SearchEntry(query));
            // refresh the shown list
            recentSearchAdapter.setItems(recentSearches);

        }
    }

    /**
     * Will reset the recent search entries to the default entry only.
     */
    @Override
    protected void onSearchCleared() {
        // Leaves only the default entry; recentSearches must already be loaded here.
        recentSearches.clear();
        recentSearches.add(selectedItem);
    }

    /**
     * @return the text shown when no search results are shown
     */
    @Override
    protected String getEmptyViewText() {
        return getText(AppResources.StringIds.maps_search_no_results).toString();
    }

    /**
     * Saves on pause and when hidden. The copy drops the default entry, which the loader appends
     * again, so it is never stored or doubled, while the shown list keeps it. Nothing is saved
     * before the recent list has loaded.
     */
    private void updateFocusOrder() {
        if (null != recentSearches) {
            ArrayList<SearchEntry> tmpRecentSearches = new ArrayList<>(recentSearches);
            tmpRecentSearches.remove(selectedItem);
            RecentSearchStore.saveRecentSearches(getActivity(),
                    "com.bosch.myspin.PREF_MAPS_RECENT_SEARCH_ENTRY", tmpRecentSearches);
        }
    }

    @Override
    protected FocusAwareDialog createSearchItem(
            DialogFactory.OnButtonClickListener buttonClickListener,
            DialogFactory.OnButtonClickListener cancelListener) {

        return DialogFactory.newTitledMessageDialog(
                getActivity(), AppResources.StyleIds.maps_dialog)
                .setMessage((CharSequence) getResources().getString(AppResources.StringIds.maps_search_dialog_message))
                .setButton(0,
                        getResources().getString(AppResources.StringIds.dialog_cancel),
                        buttonClickListener,
                        true)
                .setButton(1,
                        getResources().getString(AppResources.StringIds.maps_search_dialog_button),
                        Integer.valueOf(ContextCompat.getColor(getActivity(),
                                AppResources.ColorIds.maps_dialog_button_text)),
                        cancelListener,
                        false)
                .create();
    }

    @Override
    protected SearchFragment<ArrayList<Address>, Address, Address>.QueryTask
    createQueryTask(boolean autoSelect) {
        return new GeocodeSearchTask(autoSelect);
    }

    @Override
    protected SearchFragment<ArrayList<Address>, Address, Address>.ResultsTask
    createResultsTask() {
        return new LoadRecentSearchesTask();
    }

    @Override
    public String getFragmentTag() {
        return "SearchFragment";
    }

    /**
     * Loads the recent search locations.
     */
    private class LoadRecentSearchesTask
            extends SearchFragment<ArrayList<Address>, Address, Address>.ResultsTask {
        @Override
        protected ArrayList<SearchEntry> doInBackground(Void... params) {
            // Get the context of the running application
            if (getActivity() != null) {
                // make sure this thread has a looper
                if (Looper.myLooper() == null) {
                    // Looper.prepare may be called only once per thread, hence the check.
                    Looper.prepare();
                }
                recentSearches = RecentSearchStore.loadRecentSearches(getActivity(),
                        "com.bosch.myspin.PREF_MAPS_RECENT_SEARCH_ENTRY");
                // The default entry always goes last, after the stored searches; performSearch
                // relies on this position.
                recentSearches.add(selectedItem);
            }
            // When the activity is gone, the previous list, possibly null, is returned unchanged.
            return recentSearches;
        }
    }

    /**
     * Actual search task, using an {@link AddressSearcher} for street addresses.
     */
    private class GeocodeSearchTask
            extends SearchFragment<ArrayList<Address>, Address, Address>.QueryTask {

        /**
         * Object used for showing that background processing is currently running.
         */
        private FocusAwareDialog progressDialog;
        /**
         * Assigned in doInBackground; stays null if cancel is pressed before that, which the
         * cancel button checks.
         */
        private AddressSearcher geocoder;

        GeocodeSearchTask(boolean autoSelect) {
            super(autoSelect);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // create a 'please wait' dialog
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                progressDialog = DialogFactory.newCustomViewDialog(
                        activity, AppResources.StyleIds.maps_dialog)
                        .setMessage((CharSequence) getString(AppResources.StringIds.maps_search_progress))
                        .setButton(0,
                                getString(AppResources.StringIds.dialog_cancel),
                                new DialogFactory.OnButtonClickListener() {
                                    @Override
                                    public void onClick(FocusAwareDialog dialog, int button) {
                                        // cancelSearch ends the AddressSearcher wait loop;
                                        // cancel(true) also interrupts the worker thread.
                                        if (geocoder != null) {
                                            geocoder.cancelSearch();
                                        }
                                        GeocodeSearchTask.this.cancel(true);
                                    }
                                },
                                true)
                        .create();
                host.showDialog(progressDialog);

            }
            // disable keyboard button
            searchEdit.setFocusable(false);
            // The search field cannot take focus while a search runs. If it had focus, focusedView
            // records it so onCancelled can give it back.
            searchEdit.setFocusableInTouchMode(false);
            if (searchEdit.isFocused()) {
                searchEdit.clearFocus();
                focusedView = searchEdit;
            }
        }

        @Override
        protected ArrayList<Address> doInBackground(CharSequence... params) {
            ArrayList<Address> addresses = null;
            // Returns null when detached, without query text, or without a searchProvider.
            if (getActivity() != null && params != null && params[0] != null
                    && searchProvider != null) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                geocoder = new AddressSearcher();
                // Blocks this worker thread until the search ends or is cancelled.
                addresses = geocoder.findAddresses(getActivity(), searchProvider, params[0]);
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(final ArrayList<Address> addresses) {
            super.onPostExecute(addresses);
            // Checked after super.onPostExecute, so the count reflects whatever that call did with
            // the results. The search field stays unfocusable until the user acknowledges the
            // error dialog.
            if (getActivity() != null && resultAdapter.getItemCount() == 0) {
                // Create an AlertDialog with a default message
                // 'no geocode results for the given entry'
                final FocusAwareDialog errorDialog = DialogFactory
                        .newMessageDialog(getActivity(), AppResources.StyleIds.maps_dialog)
                        .setMessage((CharSequence) getResources().getString(AppResources.StringIds.maps_search_no_results))
                        .setButton(0,
                                getString(AppResources.StringIds.maps_search_no_results_button),
                                new DialogFactory.OnButtonClickListener() {
                                    @Override
                                    public void onClick(FocusAwareDialog dialog, int button) {

                                        MapsSearchFragment.this.searchEdit.setFocusable(true);
                                        MapsSearchFragment.this.searchEdit
                                                .setFocusableInTouchMode(true);
                                        // clear this no-geocode result error dialog
                                        host.dismissDialog(dialog);
                                    }
                                },
                                true)
                        .create();
                host.dismissDialog(progressDialog);
                host.showDialog(errorDialog);
            } else {
                // enable keyboard
                MapsSearchFragment.this.searchEdit.setFocusable(true);
                MapsSearchFragment.this.searchEdit.setFocusableInTouchMode(true);
                // clear the progress dialog
                host.dismissDialog(progressDialog);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // enable keyboard
            MapsSearchFragment.this.searchEdit.setFocusable(true);
            MapsSearchFragment.this.searchEdit.setFocusableInTouchMode(true);
            host.dismissDialog(progressDialog);
            // Focus returns only under focus control, and only if the search field held focus when
            // the task started.
            if (host.isFocusControlActive()
                    && focusedView == MapsSearchFragment.this.searchEdit
                    && !searchEdit.isFocused()) {
                searchEdit.requestFocus();
            }
        }
    }
}
