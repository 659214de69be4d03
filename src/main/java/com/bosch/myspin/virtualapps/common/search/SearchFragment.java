/*
 * A search screen whose list first shows recent searches and then switches to query results.
 * onCreateView builds the search header, attaches the recent-search adapter and starts a
 * ResultsTask. Once that task finishes, the recents stay visible if there are more than one;
 * otherwise the list switches to the result adapter. Typing with live search on, or submitting
 * from the keyboard, starts a QueryTask whose result fills the result adapter. The queryTask,
 * resultsTask and focusedView fields are shared by the lifecycle callbacks, the focus handling and
 * both task types. Subclasses must assign both adapters before onCreateView runs.
 */
package com.bosch.myspin.virtualapps.common.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.DialogFactory;
import com.bosch.myspin.keyboardlib.FocusAwareDialog;
import com.bosch.myspin.keyboardlib.ScrollableListFragment;
import com.bosch.myspin.serversdk.SdkInfo;

import java.util.ArrayList;

/**
 * T is the type of query result passed to resultAdapter.setData and onSingleResult, while U and V
 * are only forwarded to the adapter type; if either adapter is still null when the view is
 * created, an IllegalArgumentException is thrown.
 */
public abstract class SearchFragment<T, U, V> extends ScrollableListFragment
        implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    protected com.bosch.myspin.connectedcommon.scroll.adapter.ScrollableListAdapter<T, U, V> resultAdapter;
    protected RecentSearchAdapter recentSearchAdapter;
    protected ImageView keyboardButton;
    protected ImageView clearButton;
    protected SearchEditText searchEdit;
    protected View focusView;
    /**
     * Compared by identity in itemListener: a click on this exact entry opens a dialog instead of
     * starting a search.
     */
    protected SearchEntry selectedItem;
    /**
     * Holds searchEdit, clearButton, listView or null; saveFocus writes it and updateFocus reads
     * it, with null meaning focus goes to the search edit.
     */
    protected View focusedView;

    /**
     * Registered on resultAdapter, but it checks whichever adapter listView currently holds, so
     * the empty view appears only when that adapter has zero items.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            emptyTextView.setText(getEmptyViewText());
            if (listView.getAdapter().getItemCount() == 0) {
                listView.setEmptyView(emptyTextView);
            } else {
                listView.setEmptyView(null);
            }
        }
    };

    /**
     * When true every text change runs a query; when false (the default) a query runs only on an
     * editor action.
     */
    private boolean liveSearch;

    /**
     * Null while no query runs; a task clears this field on completion only if it is still the
     * current one, so an older task cannot null out a newer one.
     */
    private SearchFragment<T, U, V>.QueryTask queryTask;

    private SearchFragment<T, U, V>.ResultsTask resultsTask;

    /**
     * Last visibility reported by the broadcast; onPause and onDeactivate force it back to false.
     */
    private boolean keyboardVisible;


    /**
     * A missing extra reads as false, i.e. keyboard hidden; the receiver is only registered
     * between onResume and onPause.
     */
    private BroadcastReceiver keyboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isKeyboardVisible = intent.getBooleanExtra("com.bosch.myspin.EXTRA_KEYBOARD_VISIBILITY", false);
            onKeyboardVisibilityChanged(isKeyboardVisible);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // If the base class returns no view, all setup below is skipped and null is returned.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView != null) {

            setHeaderEnabled(true);
            headerView.setVisibility(View.GONE);

            // disable default empty view
            listView.setEmptyView(null);

            // inflate search view
            View searchContent = inflater.inflate(AppResources.layout.search_header, container, false);
            contentContainer.addView(searchContent);

            // place search layout after the anchor view
            RelativeLayout focusLayout = (RelativeLayout) rootView.findViewById(AppResources.id.search_container);
            RelativeLayout.LayoutParams focusLayoutParams = (RelativeLayout.LayoutParams) focusLayout.getLayoutParams();
            // Puts the search container on the end side of the anchor view, so in right-to-left
            // layouts it sits to the anchor's left.
            focusLayoutParams.addRule(RelativeLayout.END_OF, anchorView.getId());
            focusLayout.setLayoutParams(focusLayoutParams);

            // keyboard button
            keyboardButton = (ImageView) rootView.findViewById(AppResources.id.keyboard_button);
            keyboardButton.setOnClickListener(this);

            // clear button
            clearButton = (ImageView) rootView.findViewById(AppResources.id.clear_button);
            clearButton.setVisibility(View.GONE);
            clearButton.setOnClickListener(this);

            // focus frame
            focusView = rootView.findViewById(AppResources.id.search_focus_frame);

            // edit text
            searchEdit = (SearchEditText) rootView.findViewById(AppResources.id.search_edit);
            // The text direction follows the first strong character, so a query starting with
            // Arabic letters is laid out right to left.
            searchEdit.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            searchEdit.setOnEditorActionListener(this);
            searchEdit.setOnFocusChangeListener(this);
            searchEdit.setFocusView(focusView);
            // Focus mode starts off; updateFocus or onResultsLoaded turns it on later.
            searchEdit.setFocusMode(false);
            SdkInfo.getInstance().registerEditText(searchEdit, this);
            // A no-op listener keeps taps on the field from falling through to this fragment's
            // onClick and on to super.onClick.
            searchEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // intentionally empty
                }
            });

            // Sets the clear button's visibility and the margins for the initial text, since the
            // text watcher is only attached in onResume.
            updateSearchLayout();

            if (recentSearchAdapter == null || resultAdapter == null) {
                throw new IllegalArgumentException("RecentSearchAdapter and SearchResultAdapter have to be set!");
            }
            // Recent searches are shown first; switchToResults swaps in resultAdapter later.
            listView.setAdapter(recentSearchAdapter);

            resultsTask = createResultsTask();
            // Starts the asynchronous recents load; ResultsTask.onResultsLoaded decides what the
            // list shows.
            resultsTask.execute(new Void[0]);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pause cancels the recent-search load; while nothing has been loaded it starts again.
        if (resultsTask == null && listView.getAdapter() == recentSearchAdapter
                && recentSearchAdapter.getItemCount() == 0) {
            resultsTask = createResultsTask();
            resultsTask.execute(new Void[0]);
        }

        // These three registrations mirror the removals in onPause, so text changes, adapter
        // updates and keyboard broadcasts are only handled while resumed.
        searchEdit.addTextChangedListener(this);
        resultAdapter.registerAdapterDataObserver(adapterObserver);
        getActivity().registerReceiver(keyboardReceiver, new IntentFilter("com.bosch.myspin.intent.event.KEYBOARD_VISIBILITY_CHANGED"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // reset keyboard
        if (keyboardVisible) {
            // Runs before the tasks are cancelled; with live search on and a non-empty query this
            // still calls performSearch.
            onKeyboardVisibilityChanged(false);
        }

        // stop all running tasks
        cancelResultsTask();
        cancelQueryTask();

        // unregister listener
        getActivity().unregisterReceiver(keyboardReceiver);
        searchEdit.removeTextChangedListener(this);
        resultAdapter.unregisterAdapterDataObserver(adapterObserver);
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();

        // Leaves the keyboard-hidden state in place when the fragment deactivates without pausing.
        if (keyboardVisible) {
            onKeyboardVisibilityChanged(false);
        }
    }

    /**
     * @param liveSearch Flag for enabling/disabling live search when typing.
     */
    public void setLiveSearch(boolean liveSearch) {
        this.liveSearch = liveSearch;
    }

    @Override
    public boolean onFocusKey(int forwardKey, boolean backward) {
        // When one of these two forward key codes arrives while a list item has focus, focus moves
        // up to the clear button if it is shown, else to the search edit, and the key is consumed.
        if ((forwardKey == 1 || forwardKey == 1011) && listView.isItemFocused()) {
            if (clearButton.getVisibility() == View.VISIBLE) {
                clearButton.requestFocus();
            } else {
                searchEdit.requestFocus();
            }
            return true;
        }

        // Other keys go to the base class with the list's item-focus state in place of the
        // received backward flag.
        return super.onFocusKey(forwardKey, listView.isItemFocused());
    }

    @Override
    public boolean restoreFocus() {
        // Focus is restored only as far as focus control is enabled; updateFocus always reports
        // success.
        return updateFocus(focusHelper.isFocusControlEnabled());
    }

    @Override
    public void saveFocus() {
        super.saveFocus();

        // Checked in the order edit, clear button, list; if none of them has focus, the previous
        // focusedView is kept.
        if (searchEdit.isFocused()) {
            focusedView = searchEdit;
        } else if (clearButton.isFocused()) {
            focusedView = clearButton;
        } else if (isListFocused()) {
            focusedView = listView;
        }
    }

    @Override
    public boolean updateFocus(boolean hasFocus) {
        // Navigation ids are rebuilt first because they depend on the clear button's visibility
        // and on whether the list is empty.
        updateFocusOrder();

        if (hasFocus) {
            // Focus mode on the edit is only turned on after the recents load has finished.
            if (resultsTask == null) {
                searchEdit.setFocusMode(true);
            }

            if (focusedView == listView) {
                // The base class tries to restore the focused item; if it reports failure, the
                // list itself takes focus.
                if (!super.updateFocus(true)) {
                    listView.requestFocus();
                }
            } else if (focusedView != null) {
                focusedView.requestFocus();
            } else {
                searchEdit.requestFocus();
            }
        } else {
            // Losing focus drops the saved view, so the next gain of focus starts at the search
            // edit.
            searchEdit.setFocusMode(false);
            focusedView = null;
            super.updateFocus(false);
        }

        return true;
    }

    /**
     * Sets the directional focus neighbours; a view pointing at itself blocks movement out on that
     * side. With a left-to-right layout, a visible clear button and a non-empty list, for example,
     * right goes edit to clear button to list, and up from the list goes to the clear button;
     * right-to-left layouts mirror left and right.
     */
    private void updateFocusOrder() {
        if (focusHelper.isFocusControlEnabled()) {
            boolean isRTL = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

            if (clearButton.getVisibility() == View.VISIBLE) {
                searchEdit.setNextFocusForwardId(clearButton.getId());
                if (isRTL) {
                    searchEdit.setNextFocusLeftId(clearButton.getId());
                    searchEdit.setNextFocusRightId(searchEdit.getId());
                    listView.setNextFocusLeftId(listView.getId());
                    listView.setNextFocusRightId(clearButton.getId());
                } else {
                    searchEdit.setNextFocusLeftId(searchEdit.getId());
                    searchEdit.setNextFocusRightId(clearButton.getId());
                    listView.setNextFocusLeftId(clearButton.getId());
                    listView.setNextFocusRightId(listView.getId());
                }
            } else if (!listView.isEmpty()) {
                searchEdit.setNextFocusForwardId(listView.getId());
                if (isRTL) {
                    searchEdit.setNextFocusLeftId(listView.getId());
                    searchEdit.setNextFocusRightId(searchEdit.getId());
                    listView.setNextFocusLeftId(listView.getId());
                    listView.setNextFocusRightId(searchEdit.getId());
                } else {
                    searchEdit.setNextFocusLeftId(searchEdit.getId());
                    searchEdit.setNextFocusRightId(listView.getId());
                    listView.setNextFocusLeftId(searchEdit.getId());
                    listView.setNextFocusRightId(listView.getId());
                }
            } else {
                // With no clear button and an empty list, horizontal moves stay on the edit and
                // forward has no target.
                searchEdit.setNextFocusForwardId(View.NO_ID);
                searchEdit.setNextFocusLeftId(searchEdit.getId());
                searchEdit.setNextFocusRightId(searchEdit.getId());
            }

            if (!listView.isEmpty()) {
                searchEdit.setNextFocusDownId(listView.getId());
                clearButton.setNextFocusDownId(listView.getId());
                clearButton.setNextFocusForwardId(listView.getId());
                if (isRTL) {
                    clearButton.setNextFocusLeftId(listView.getId());
                    clearButton.setNextFocusRightId(searchEdit.getId());
                } else {
                    clearButton.setNextFocusLeftId(searchEdit.getId());
                    clearButton.setNextFocusRightId(listView.getId());
                }
            } else {
                // With an empty list, down from the edit goes to the focus frame and the clear
                // button is trapped on its outer side.
                searchEdit.setNextFocusDownId(focusView.getId());
                clearButton.setNextFocusDownId(clearButton.getId());
                clearButton.setNextFocusForwardId(View.NO_ID);
                if (isRTL) {
                    clearButton.setNextFocusLeftId(clearButton.getId());
                    clearButton.setNextFocusRightId(searchEdit.getId());
                } else {
                    clearButton.setNextFocusLeftId(searchEdit.getId());
                    clearButton.setNextFocusRightId(clearButton.getId());
                }
            }

            if (clearButton.getVisibility() == View.VISIBLE) {
                listView.setNextFocusUpId(clearButton.getId());
            } else {
                listView.setNextFocusUpId(searchEdit.getId());
            }

            listView.setNextFocusDownId(listView.getId());
        } else {
            // Without focus control only the edit's neighbours are reset; the clear button and
            // list keep their last ids.
            searchEdit.setNextFocusLeftId(View.NO_ID);
            searchEdit.setNextFocusRightId(View.NO_ID);
            searchEdit.setNextFocusUpId(View.NO_ID);
            searchEdit.setNextFocusDownId(View.NO_ID);
            searchEdit.setNextFocusForwardId(View.NO_ID);
        }
    }

    @Override
    public void onListStateChanged(MySpinScrollableRecyclerView.StateListener.ListState listState) {
        super.onListStateChanged(listState);

        // A list state change can flip listView.isEmpty(), which the focus order depends on.
        updateFocusOrder();
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Only the search edit registers this listener, so its selected state mirrors its focus.
        view.setSelected(b);
    }

    @Override
    public void onClick(View view) {
        if (view == clearButton) {
            // hide clear button and clear results
            cancelQueryTask();
            // While the watcher is registered, clearing the text calls onTextChanged, which
            // re-runs a live search on the empty text and hides the clear button; without live
            // search the old results are dropped here.
            searchEdit.getText().clear();
            if (!liveSearch) {
                resultAdapter.setData(null);
            }

            // focus text edit and show keyboard
            if (focusHelper.isFocusControlEnabled()) {
                searchEdit.requestFocus();
            }
            searchEdit.triggerKeyboard();
        } else if (view == keyboardButton) {
            searchEdit.triggerKeyboard();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Called when a search for the given query is submitted.
     */
    protected abstract void performSearch(String query);

    /**
     * Called when search layout is supposed to change.
     */
    private void updateSearchLayout() {
        FrameLayout.LayoutParams searchLayoutParams = (FrameLayout.LayoutParams) searchEdit.getLayoutParams();
        FrameLayout.LayoutParams focusLayoutParams = (FrameLayout.LayoutParams) focusView.getLayoutParams();

        // Whitespace-only text counts as empty, so "  " hides the clear button and restores the
        // search_margin_end margin on the edit and the focus frame.
        if (isQueryEmpty()) {
            int padding = (int) getResources().getDimension(AppResources.dimen.search_margin_end);
            searchLayoutParams.setMarginEnd(padding);
            focusLayoutParams.setMarginEnd(padding);
            clearButton.setVisibility(View.GONE);
        } else {
            searchLayoutParams.setMarginEnd(0);
            focusLayoutParams.setMarginEnd(0);
            clearButton.setVisibility(View.VISIBLE);
        }

        // The params are set back on the views so that the changed margins are applied by a new
        // layout pass.
        searchEdit.setLayoutParams(searchLayoutParams);
        focusView.setLayoutParams(focusLayoutParams);

        // The clear button's visibility may have changed, which changes the focus order.
        updateFocusOrder();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (liveSearch) {
            // Each keystroke restarts the query without auto-selection.
            search(charSequence, false);
        }
        updateSearchLayout();
    }

    private void search(CharSequence charSequence, boolean autoSelect) {
        // Old results are cleared and the previous task cancelled; a cancelled AsyncTask skips
        // onPostExecute, so only the newest query fills the list.
        resultAdapter.setData(null);
        cancelQueryTask();
        queryTask = createQueryTask(autoSelect);
        queryTask.execute(charSequence);
    }

    /**
     * @return true if search query is empty (combined of " " as well)
     */
    private boolean isQueryEmpty() {
        return searchEdit.getText().toString().trim().isEmpty();
    }

    /**
     * Called when keyboard visibility changes.
     *
     * @param visible the new visibility of the keyboard.
     */
    private void onKeyboardVisibilityChanged(boolean visible) {
        // When the keyboard shows, the recents load stops and the result list appears without
        // reopening the keyboard; when it hides, a non-empty live query is submitted through
        // performSearch.
        keyboardVisible = visible;
        if (visible) {
            searchEdit.setFocusMode(false);
            cancelResultsTask();

            if (listView.getAdapter() != resultAdapter) {
                switchToResults(false, false);
            }
        } else {
            if (!isQueryEmpty() && liveSearch) {
                performSearch(searchEdit.getText().toString());
            }

            if (focusHelper.isFocusControlEnabled()) {
                searchEdit.setFocusMode(true);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only key-down events are handled; a null event returns false. Any down event is
        // consumed, even when no branch below applies.
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // search for input text when not using live search or
            // automatically click top item when choosing search in keyboard and just one entry there anyway
            if (!liveSearch && !isQueryEmpty()) {
                // Without live search, submitting records the query through performSearch and
                // starts a query that may auto-select a single result.
                performSearch(searchEdit.getText().toString());
                search(searchEdit.getText().toString(), true);
            } else if (resultAdapter.getItemCount() == 1) {
                // Uses the first child view of the list, which with one result is that result's
                // row.
                listView.getChildAt(0).requestFocus();
                listView.getChildAt(0).callOnClick();
            } else if (resultAdapter.getItemCount() == 0 && focusHelper.isFocusControlEnabled()) {
                // restore focus to search edit text
                searchEdit.requestFocus();
            }
            return true;
        }
        return false;
    }

    private void cancelQueryTask() {
        if (queryTask != null) {
            // The task is cancelled with interruption and the field nulled, so repeated calls are
            // harmless.
            queryTask.cancel(true);
            queryTask = null;
        }
    }

    /**
     * Does nothing if results are already shown. listFocused chooses between the edit and the list
     * for focus; the performSearch flag here only opens the keyboard, and with live search on the
     * current text is queried again.
     */
    private void switchToResults(boolean listFocused, boolean performSearch) {
        if (listView.getAdapter() != resultAdapter) {
            listView.setAdapter(resultAdapter);
            if (focusHelper.isFocusControlEnabled()) {
                if (!listFocused) {
                    searchEdit.requestFocus();
                } else {
                    listView.requestFocus();
                }
            }
            if (performSearch) {
                searchEdit.triggerKeyboard();
            }
            if (liveSearch) {
                search(searchEdit.getText().toString(), false);
            }
        }
    }

    private void cancelResultsTask() {
        if (resultsTask != null) {
            resultsTask.cancel(true);
            resultsTask = null;
        }
    }

    /**
     * Called from onCreateView and onResume; each call must return a new task, since an AsyncTask
     * can be executed only once.
     */
    protected abstract SearchFragment<T, U, V>.ResultsTask createResultsTask();

    /**
     * @return String for empty list when showing recent searches/search results
     */
    protected abstract String getEmptyViewText();

    /**
     * Called from the remove button of the recent-entry dialog, just before the list switches to
     * results.
     */
    protected abstract void onSearchCleared();

    /**
     * Called from {@link QueryTask#onPostExecute(Object)} if automatic selection was requested and exactly one result is shown.
     *
     * @param singleResult of search.
     */
    protected abstract void onSingleResult(T singleResult);

    /**
     * @return {@link QueryTask} for results according to search query.
     * @param singleResult true if a single result should be selected automatically
     */
    protected abstract SearchFragment<T, U, V>.QueryTask createQueryTask(boolean singleResult);

    /**
     * @return Dialog which should be shown on click of the selected item.
     */
    protected abstract FocusAwareDialog createSearchItem(final DialogFactory.OnButtonClickListener direct,
                                                         final DialogFactory.OnButtonClickListener query);

    /**
     * Loads the recent entries in the background; onResultsLoaded then runs on the UI thread.
     */
    public abstract class ResultsTask extends AsyncTask<Void, Void, ArrayList<SearchEntry>> {
        protected ResultsTask() {
        }

        @Override
        protected void onPostExecute(ArrayList<SearchEntry> recents) {
            onResultsLoaded(recents);
        }

        protected void onResultsLoaded(ArrayList<SearchEntry> recents) {
            // At least two recent entries are needed to keep the recents list; with zero or one
            // entry the fragment goes straight to results and opens the keyboard.
            if (recents.size() > 1) {
                if (focusHelper.isFocusControlEnabled()) {
                    searchEdit.setFocusMode(true);
                }
                recentSearchAdapter.setItems(recents);
            } else {
                switchToResults(false, true);
            }

            // The field is only cleared if it still points to this task, so an older task cannot
            // null out a newer one.
            if (resultsTask == this) {
                resultsTask = null;
            }

            super.onPostExecute(recents);
        }
    }

    /**
     * Runs the query in the background and hands the result of type T to the result adapter on the
     * UI thread.
     */
    public abstract class QueryTask extends AsyncTask<CharSequence, Void, T> {
        /**
         * Select the result automatically if it is the only one.
         */
        private boolean autoSelect;

        protected QueryTask(boolean autoSelect) {
            this.autoSelect = autoSelect;
        }

        @Override
        protected void onPostExecute(T items) {
            resultAdapter.setData(items);
            boolean hasItems = resultAdapter.getItemCount() != 0;
            // An empty list is made non-focusable, so directional navigation cannot enter it.
            listView.setFocusable(hasItems);

            // With no results, the keyboard hidden and focus control enabled, focus returns to the
            // search edit.
            if (resultAdapter.getItemCount() == 0 && !keyboardVisible && focusHelper.isFocusControlEnabled()) {
                searchEdit.requestFocus();
            }

            // With auto-selection and exactly one row, focus is saved as the list so later
            // restores land there, and the whole result is passed on.
            if (autoSelect && resultAdapter.getItemCount() == 1) {
                focusedView = listView;
                onSingleResult(items);
            }
            if (queryTask == this) {
                queryTask = null;
            }
            super.onPostExecute(items);
        }
    }

    /**
     * Handles clicks on recent-search entries, either opening a dialog for the selected entry or
     * starting a search with the clicked entry's text.
     */
    protected com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener<SearchEntry> itemListener =
            new com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener<SearchEntry>() {
                @Override
                public void onItemClicked(SearchEntry item) {
                    if (item == selectedItem) {
                        // This first listener only dismisses the dialog.
                        final DialogFactory.OnButtonClickListener doSearch = new DialogFactory.OnButtonClickListener() {
                            @Override
                            public void onClick(FocusAwareDialog dialog, int buttonId) {
                                focusHelper.dismissDialog(dialog);
                            }
                        };

                        final DialogFactory.OnButtonClickListener removeSearch = new DialogFactory.OnButtonClickListener() {
                            @Override
                            public void onClick(FocusAwareDialog dialog, int buttonId) {
                                // Removing clears the saved focus, lets the subclass react, then
                                // shows the results and opens the keyboard.
                                focusedView = null;
                                focusHelper.dismissDialog(dialog);

                                onSearchCleared();
                                switchToResults(false, true);
                            }
                        };

                        final FocusAwareDialog dialog = createSearchItem(doSearch, removeSearch);

                        // Focus is saved before the dialog takes it, so focusedView reflects where
                        // it was.
                        saveFocus();
                        focusHelper.showDialog(dialog);
                    } else {
                        // The recents are emptied and a loading indicator shown while the query
                        // runs.
                        recentSearchAdapter.setItems(null);
                        listView.showLoadingIndicator();

                        // initial search when selecting an entry from recent search
                        searchEdit.setText(item.getText());
                        searchEdit.setSelection(searchEdit.getText().length());
                        // Focus goes to the list, not the edit, because an entry was chosen from
                        // it.
                        switchToResults(true, false);
                        updateSearchLayout();

                        if (!isQueryEmpty()) {
                            search(searchEdit.getText().toString(), true);
                        }
                    }
                }
            };
}
