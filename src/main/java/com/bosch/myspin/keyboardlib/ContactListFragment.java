/*
 * Shows every contact in a scrolling list with favorites and search buttons in the header, and
 * serves as the base of the favorite-picking screen. onCreateView builds the header through
 * addButtons and updateFocusIds. onResume creates the adapter once through initAdapter, which
 * starts a ContactListLoadTask that reads contacts off the UI thread and passes them to the
 * adapter. The buttons stay dimmed and unclickable until the list reports FILLED. onPause discards
 * the adapter only when a load was still running, so the next resume reloads.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.virtualapps.contacts.ContactsVirtualAppActionCallback;

/**
 * Fragment to display the list of contacts, also the base of the ContactFavoriteSelectFragment
 */
public class ContactListFragment extends BaseContactListFragment implements View.OnClickListener,
        ItemClickListener<Integer> {
    /**
     * Stays null when the host does not implement ContactsVirtualAppActionCallback; only an error
     * is logged.
     */
    protected ContactsVirtualAppActionCallback contactCallback;

    protected com.bosch.myspin.virtualapps.contacts.adapter.ContactListAdapter contactListAdapter;
    /**
     * Non-null only while a load runs; onPause checks it to decide whether to drop the adapter.
     */
    protected ContactListLoadTask loadTask;

    protected ImageView searchButton;
    protected ImageView favoritesButton;

    /**
     * The header button or list that last held focus, which setListFocus(true) restores; null
     * means none is recorded.
     */
    protected View focusedView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ContactsVirtualAppActionCallback) {
            contactCallback = (ContactsVirtualAppActionCallback) context;
        } else {
            Log.e("MySpin:ContactsList", context.toString()
                    + " must implement ContactsVirtualAppActionCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleView.setText(getResources().getString(AppResources.string.contacts_list_title));
        titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), AppResources.color.title_text));
        iconView.setImageResource(AppResources.drawable.contacts_icon);
        hintText.setText(getResources().getString(AppResources.string.contacts_list_hint));
        // Off here; the favorite-select subclass turns it back on after this method returns.
        setHeaderActionEnabled(false);
        addButtons(inflater, container);
        scrollBar.setThumbColor(android.support.v4.content.ContextCompat.getColor(getActivity(), AppResources.color.scrollbar_thumb));
        iconView.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), AppResources.drawable.contacts_icon_background));
        // Runs after addButtons so the button ids exist; a subclass that drops a button must
        // override this too.
        updateFocusIds();
        return view;
    }

    protected void addButtons(LayoutInflater inflater, ViewGroup container) {
        // The button height is used as the layout height of each header button.
        int margin = (int) DisplayUtils.getButtonHeight();

        favoritesButton =
                (ImageView) inflater.inflate(AppResources.layout.favorites_button, container, false);
        searchButton =
                (ImageView) inflater.inflate(AppResources.layout.search_button, container, false);
        buttonContainer.addView(favoritesButton);
        buttonContainer.addView(searchButton);

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
        // Search sits at the end edge and favorites just before it, so in LTR both sit at the
        // right with search outermost; RTL mirrors this.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.height = margin;
        searchButton.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) favoritesButton.getLayoutParams();
        layoutParams.addRule(RelativeLayout.START_OF, searchButton.getId());
        layoutParams.height = margin;
        favoritesButton.setLayoutParams(layoutParams);

        favoritesButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // Both buttons start disabled until onScrollStateChanged sees a FILLED list.
        setButtonsEnabled(false);
    }

    protected void updateFocusIds() {
        boolean isRTL = (getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL);
        favoritesButton.setNextFocusForwardId(searchButton.getId());
        searchButton.setNextFocusForwardId(recyclerView.getId());
        favoritesButton.setNextFocusDownId(recyclerView.getId());
        searchButton.setNextFocusDownId(recyclerView.getId());
        recyclerView.setNextFocusUpId(searchButton.getId());
        // At the outer edge, focus stays on the button itself, and at the inner side it moves to
        // the list. LTR: left from favorites stays put and right from search goes to the list. RTL
        // runs the same chain mirrored.
        if (isRTL) {
            favoritesButton.setNextFocusRightId(favoritesButton.getId());
            favoritesButton.setNextFocusLeftId(searchButton.getId());
            searchButton.setNextFocusRightId(favoritesButton.getId());
            searchButton.setNextFocusLeftId(recyclerView.getId());
            recyclerView.setNextFocusRightId(searchButton.getId());
            recyclerView.setNextFocusLeftId(recyclerView.getId());
        } else {
            favoritesButton.setNextFocusLeftId(favoritesButton.getId());
            favoritesButton.setNextFocusRightId(searchButton.getId());
            searchButton.setNextFocusLeftId(favoritesButton.getId());
            searchButton.setNextFocusRightId(recyclerView.getId());
            recyclerView.setNextFocusLeftId(searchButton.getId());
            recyclerView.setNextFocusRightId(recyclerView.getId());
        }
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for every click; then a header button opens its screen.
        super.onClick(v);
        if (v == favoritesButton) {
            contactCallback.showFragment(new ContactFavoritesFragment());
        } else if (v == searchButton) {
            contactCallback.showFragment(new ContactsSearchFragment());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null only on the first resume or after onPause dropped it mid-load. Then
        // a fresh adapter and load start; otherwise the kept data is just redrawn.
        if (contactListAdapter == null) {
            initAdapter();
        } else {
            contactListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        // A running load means the adapter never got its data, so it is dropped and rebuilt on
        // resume; after a finished load the adapter is kept.
        boolean clearAdapter = cancelLoadTask();
        if (clearAdapter) {
            contactListAdapter = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (contactListAdapter != null) {
            contactListAdapter.release();
        }
        super.onDestroy();
    }

    protected void initAdapter() {
        contactListAdapter = new com.bosch.myspin.virtualapps.contacts.adapter.ContactListAdapter(this);
        // Bound before the load starts, so onLoadFinished fills an adapter that is already on
        // screen.
        recyclerView.setAdapter(contactListAdapter);
        startLoadTask();
    }

    @Override
    public boolean handleBack() {
        return setListFocus(focusManager.isFocusNavigationActive());
    }

    @Override
    public void updateFocusTarget() {
        super.updateFocusTarget();
        // The order sets precedence: a focused button wins over the list, and if nothing matches,
        // the previous focusedView is kept.
        if (favoritesButton != null && favoritesButton.isFocused()) {
            focusedView = favoritesButton;
        } else if (searchButton != null && searchButton.isFocused()) {
            focusedView = searchButton;
        } else if (hasListFocus()) {
            focusedView = recyclerView;
        }
    }

    @Override
    protected void onHeaderAction() {
        // NOOP
    }

    @Override
    public void onItemClicked(Integer contactId) {
        contactCallback.showFragment(BaseContactDetailsFragment.createDetailsFragment(contactId));
    }

    @Override
    public boolean handleKey(int keyCode, boolean isPressed) {
        // True here and in the select subclass, which keeps searchButton.
        boolean hasButtons = favoritesButton != null || searchButton != null;
        // these keys move the focus from the list to the header buttons
        if ((keyCode == 1 || keyCode == 1011)
                && recyclerView.isItemFocused()) {
            // The list scrolls back to position 0 first; search is preferred over favorites when
            // both exist.
            listScroller.scrollToPosition(0);
            if (searchButton != null) {
                searchButton.requestFocus();
                return true;
            } else if (favoritesButton != null) {
                favoritesButton.requestFocus();
                return true;
            }
        }
        // Other keys, and these keys when neither button exists, go to the base. Its second
        // argument is whether buttons exist and a list item is focused.
        return super.handleKey(keyCode, hasButtons && recyclerView.isItemFocused());
    }

    @Override
    public boolean setListFocus(boolean focus) {
        if (focus) {
            // With header buttons present and the remembered focus not on the list, focus returns
            // to the remembered view, else favorites, else search. Otherwise the list gets focus.
            if ((favoritesButton != null || searchButton != null)
                    && focusedView != recyclerView) {
                if (focusedView != null) {
                    focusedView.requestFocus();
                } else if (favoritesButton != null) {
                    favoritesButton.requestFocus();
                } else {
                    searchButton.requestFocus();
                }
            } else {
                if (!super.setListFocus(true)) {
                    recyclerView.requestFocus();
                }
            }
        } else {
            // Forgetting the remembered view makes the next setListFocus(true) pick favorites
            // first.
            focusedView = null;
            super.setListFocus(false);
        }
        // Always reports the request as handled, which handleBack returns.
        return true;
    }

    @Override
    public void onScrollStateChanged(MySpinScrollableRecyclerView.StateListener.ListState state) {
        super.onScrollStateChanged(state);
        // For an empty list the buttons dim, and while focus navigation is active, focus moves to
        // favorites, or to search when favorites is absent.
        if (state == MySpinScrollableRecyclerView.StateListener.ListState.EMPTY) {
            setButtonsEnabled(false);
            if (focusManager.isFocusNavigationActive() && favoritesButton != null) {
                favoritesButton.requestFocus();
            } else if (focusManager.isFocusNavigationActive() && searchButton != null) {
                searchButton.requestFocus();
            }
        } else if (state == MySpinScrollableRecyclerView.StateListener.ListState.FILLED) {
            setButtonsEnabled(true);
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        if (favoritesButton != null) {
            favoritesButton.setClickable(enabled);
            if (enabled) {
                // mutate gives this button its own drawable state, so the alpha does not change
                // other users of the same drawable. 76 of 255 is about 30% opacity.
                favoritesButton.getDrawable().mutate().setAlpha(255);
            } else {
                favoritesButton.getDrawable().mutate().setAlpha(76);
            }
        }
        if (searchButton != null) {
            searchButton.setClickable(enabled);
            if (enabled) {
                searchButton.getDrawable().mutate().setAlpha(255);
            } else {
                searchButton.getDrawable().mutate().setAlpha(76);
            }
        }
        // Focus ids are rewired after every enable change.
        updateFocusIds();
    }

    private boolean cancelLoadTask() {
        // Returns true only when a running task was cancelled, which onPause takes to mean the
        // adapter holds no loaded data.
        boolean clearAdapter = true;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        } else {
            clearAdapter = false;
        }
        return clearAdapter;
    }

    protected void startLoadTask() {
        // Overridable so the select subclass can run its own task with other load flags.
        loadTask = new ContactListLoadTask();
        loadTask.execute();
    }

    @Override
    public String getScreenName() {
        return "ContactsList";
    }

    protected class ContactListLoadTask extends
            AsyncTask<Void, Void, ContactRepository.ContactList> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ContactRepository.ContactList doInBackground(Void... params) {
            // Pool threads are reused, and Looper.prepare throws if the thread already has a
            // Looper, so it is prepared only once.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // A detached fragment yields null, which onLoadFinished passes to setContacts.
            if (getActivity() != null) {
                return ContactRepository.loadContacts(getActivity(), null, false, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ContactRepository.ContactList result) {
            // Not reached for a task cancelled in onPause, since AsyncTask calls onCancelled
            // instead.
            onLoadFinished(result);
        }

        protected void onLoadFinished(ContactRepository.ContactList contactList) {
            // Gives the adapter the result, then clears loadTask so that a later onPause keeps the
            // adapter.
            contactListAdapter.setContacts(contactList);
            loadTask = null;
            super.onPostExecute(contactList);
        }
    }
}
