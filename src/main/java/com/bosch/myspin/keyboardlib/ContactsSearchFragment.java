/*
 * Searches the device's contacts as the user types and keeps a short history of past search texts.
 * The base search fragment drives the flow: createQueryTask supplies a SearchResultsLoadTask for
 * each query, and createResultsTask supplies a LoadRecentSearchesTask that fills the shared
 * recentSearches list. performSearch, onSearchCleared and updateFocusOrder then edit or save that
 * same list. The history carries the selectedItem header entry, which is appended last when the
 * list is loaded or cleared and stripped before saving. Picking a result opens that contact's
 * details through the host callback, and onSingleResult opens the first row of its cursor.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.connectedcommon.scroll.adapter.OnItemSelectedListener;
import com.bosch.myspin.virtualapps.common.search.RecentSearchStore;
import com.bosch.myspin.virtualapps.common.search.SearchEntry;
import com.bosch.myspin.virtualapps.common.search.SearchFragment;
import com.bosch.myspin.virtualapps.contacts.ContactsVirtualAppActionCallback;
import com.bosch.myspin.virtualapps.contacts.adapter.ContactsSearchAdapter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A fragment for searching contacts. Extends {@link SearchFragment} to implement
 * contact-search-specific functionality.
 */
public class ContactsSearchFragment extends SearchFragment<Cursor, Cursor, Integer> implements OnItemSelectedListener<Integer> {
    /**
     * Host activity, cast in onAttach and used to go back and to show the details fragment. It
     * stays null when the host does not implement the interface.
     */
    protected ContactsVirtualAppActionCallback actionCallback;

    /**
     * Search history shared with the history adapter. It is null until LoadRecentSearchesTask
     * fills it, so performSearch and updateFocusOrder do nothing before then. New texts go in at
     * index 0, and the header entry sits at the end.
     */
    private ArrayList<SearchEntry> recentSearches;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host that implements the callback interface is kept; any other context logs an
        // error and leaves actionCallback unset.
        if (context instanceof ContactsVirtualAppActionCallback) {
            actionCallback = (ContactsVirtualAppActionCallback) context;
        } else {
            Log.e("MySpin:ContactsSearch",
                    context.toString() + " must implement ContactsVirtualAppActionCallback");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Header entry that is reused as the last item of the history list and removed again in
        // updateFocusOrder before saving.
        selectedItem = new SearchEntry(getResources().getString(R.string.recent_searches));
        // The result adapter reports picks back to this fragment as contact ids, while the history
        // adapter gets the base listener and the header entry.
        resultAdapter = new ContactsSearchAdapter(this);
        recentSearchAdapter = new SearchResultAdapter(itemListener, selectedItem);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = super.onCreateView(inflater, container, savedInstanceState);

        setLiveSearch(true);
        keyboardButton.setImageResource(R.drawable.ic_keyboard);
        keyboardButton.setBackground(ContextCompat.getDrawable(getActivity(), R.color.keyboard_button_background));
        clearButton.setImageResource(R.drawable.ic_clear);
        clearButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.clear_button_background));
        searchEdit.setHint(getResources().getString(R.string.search_hint));
        searchEdit.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.search_hint_color));
        focusView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.search_field_background));
        searchEdit.setTextColor(ContextCompat.getColor(getActivity(), R.color.search_text_color));

        voiceButton.setImageResource(R.drawable.ic_voice);
        fastScroller.setThumbColor(ContextCompat.getColor(getActivity(), R.color.scroll_thumb_color));
        voiceButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.voice_button_background));

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the history each time the screen leaves the foreground.
        updateFocusOrder();
    }

    @Override
    public void disableSearch() {
        super.disableSearch();
        searchEdit.setEnabled(false);
        searchEdit.setFocusable(false);
        // Disabling search also persists the history, the same as pausing.
        updateFocusOrder();
    }

    @Override
    public void enableSearch() {
        super.enableSearch();
        searchEdit.setEnabled(true);
        searchEdit.setFocusable(true);
        // Unlike disableSearch, this also switches on touch-mode focusability and does not save
        // the history.
        searchEdit.setFocusableInTouchMode(true);
    }

    @Override
    public void onDestroy() {
        // Only a ContactsSearchAdapter has a release step, so the type is checked first. The
        // release runs before the base teardown.
        if (resultAdapter instanceof ContactsSearchAdapter) {
            ((ContactsSearchAdapter) resultAdapter).release();
        }
        super.onDestroy();
    }

    @Override
    protected void onBackRequested() {
        actionCallback.goBack();
    }

    public void onContactSelected(final Integer selectedContactId) {
        // Turns a chosen contact id into a details screen shown through the host callback.
        actionCallback.showFragment(ContactDetailsFragment.newInstance(selectedContactId));
    }

    @Override
    protected void onSingleResult(final Cursor result) {
        selectFirstContact(result);
    }

    /**
     * Moves to the first row and reads column 0 as the contact id. For example, a first row
     * starting with 42 opens the details of contact 42.
     */
    protected void selectFirstContact(final Cursor cursor) {
        cursor.moveToFirst();
        final int selectedContact = cursor.getInt(0);

        onContactSelected(selectedContact);
    }

    @Override
    protected void performSearch(final String searchText) {
        // Nothing is recorded until the history has been loaded.
        if (recentSearches != null) {
            //remove earlier entries with the same text
            for (final Iterator<SearchEntry> iterator = recentSearches.iterator(); iterator.hasNext();) {
                final SearchEntry recentSearchEntry = iterator.next();
                // The match uses string equality, so repeating a search moves its text to the top
                // instead of adding a second copy.
                if (recentSearchEntry.getText().equals(searchText)) {
                    iterator.remove();
                }
            }
            //keep the recent searches at no more than 6 entries
            if (recentSearches.size() == 6) {
                // Index 4 is the oldest text because the header is last. For example, searching f
                // in [a,b,c,d,e,H] drops e, and the insert below gives [f,a,b,c,d,H].
                recentSearches.remove(4);
            }

            recentSearches.add(0, new SearchEntry(searchText));
            // Pushes the changed list to the history adapter.
            recentSearchAdapter.setItems(recentSearches);
        }
    }

    @Override
    protected void onSearchCleared() {
        // Leaves only the header entry and keeps the same list object in place.
        recentSearches.clear();
        recentSearches.add(selectedItem);
    }

    @Override
    protected String getEmptyViewText() {
        return getText(R.string.search_no_results).toString();
    }

    /**
     * Stores the recent searches without the header entry.
     */
    private void updateFocusOrder() {
        if (recentSearches != null) {
            // A copy is edited so the live list keeps its header. The copy, without the header, is
            // written under the contacts preference key.
            final ArrayList<SearchEntry> searchHistoryEntries = new ArrayList<SearchEntry>(recentSearches);
            searchHistoryEntries.remove(selectedItem);
            RecentSearchStore.saveRecentSearches(getActivity(), "com.bosch.myspin.PREF_CONTACTS_RECENT_SEARCH_ENTRY",
                    searchHistoryEntries);
        }
    }

    @Override
    protected FocusAwareDialog createSearchItem(final DialogFactory.OnButtonClickListener accept,
            final DialogFactory.OnButtonClickListener cancel) {
        // Builds the confirmation dialog: button 0 runs accept, and button 1 runs cancel and gets
        // its own text color.
        final FocusAwareDialog createSearchItem = DialogFactory.newTitledMessageDialog(getActivity(), R.style.dialog_style)
                .setMessage(getResources().getString(R.string.search_dialog_message))
                .addButton(0, getResources().getString(R.string.dialog_accept), accept, true)
                .addButton(1, getResources().getString(R.string.dialog_cancel),
                        Integer.valueOf(ContextCompat.getColor(getActivity(), R.color.dialog_button_color)), cancel, false)
                .create();
        return createSearchItem;
    }

    @Override
    protected QueryTask createQueryTask(final boolean refreshed) {

        // A new task is made for each query, and refreshed is passed through to the base task.
        return new SearchResultsLoadTask(refreshed);
    }

    @Override
    protected ResultsTask createResultsTask() {
        final ResultsTask task = new LoadRecentSearchesTask();

        return task;
    }

    @Override
    public String getScreenName() {
        return "ContactsSearch";
    }

    /**
     * Runs the contact query off the main thread for the text given to execute.
     */
    private class SearchResultsLoadTask extends SearchFragment<Cursor, Cursor, Integer>.QueryTask {

        SearchResultsLoadTask(final boolean refreshed) {
            super(refreshed);
        }

        @Override
        protected Cursor doInBackground(final CharSequence... param) {
            // Only the first parameter is used. A null parameter, a detached fragment or a null
            // query result each yield a null cursor.
            if (param != null && param[0] != null) {
                // Looper.prepare throws if the thread already has a Looper, so it is called only
                // on a thread without one. The worker thread then has a Looper for code that needs
                // it.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                final ContactRepository.ContactQueryResult queryResult = getActivity() != null ? ContactRepository.queryContacts(
                        getActivity(), param[0], false, null) : null;
                return queryResult != null ? queryResult.getCursor() : null;
            } else {
                return null;
            }
        }
    }

    /**
     * Loads the saved history in the background and stores it in recentSearches as a side effect,
     * which is what lets performSearch start recording.
     */
    private class LoadRecentSearchesTask extends SearchFragment<Cursor, Cursor, Integer>.ResultsTask {
        @Override
        protected ArrayList<SearchEntry> doInBackground(final Void... params) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            recentSearches = RecentSearchStore.loadRecentSearches(getActivity(),
                    "com.bosch.myspin.PREF_CONTACTS_RECENT_SEARCH_ENTRY");
            //add a header-item
            recentSearches.add(selectedItem);
            // The returned list is the same object now held by recentSearches, so later edits
            // reach both.
            return recentSearches;
        }
    }
}
