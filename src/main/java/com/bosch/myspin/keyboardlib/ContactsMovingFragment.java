/*
 * Steps through the full contact list with previous and next arrow buttons or focus-control keys,
 * because drag scrolling is turned off. onCreateView inflates the moving-state content and wires
 * the list, empty view, loading indicator and arrows. onResume creates the adapter once and starts
 * a background load until one has finished, and onPause cancels any pending load. The finished
 * load hands the results to the adapter and sets contactsLoaded, so later resumes skip loading.
 * Each step moves the first visible position by one, and updateButtonAlpha dims an arrow at either
 * end. Item clicks go to the ContactsVirtualAppActionCallback.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.virtualapps.common.ui.ArrowDrawable;
import com.bosch.myspin.virtualapps.contacts.ContactsVirtualAppActionCallback;
import com.bosch.myspin.virtualapps.contacts.adapter.ContactsAdapter;
import com.bosch.myspin.virtualapps.contacts.adapter.ContactsMovingAdapter;

import java.util.ArrayList;

/**
 * Implementation of {@link BaseContactsFragment} for the moving state.
 */
public class ContactsMovingFragment extends BaseContactsFragment implements View.OnClickListener,
        MySpinScrollableRecyclerView.StateListener, ItemClickListener<ContactSearchResult>,
        FocusEventHandler {

    /**
     * Set from the hosting context in onAttach; receives call requests and selected events.
     */
    protected ContactsVirtualAppActionCallback callback;
    private ImageView previousButton;
    private ImageView nextButton;

    /**  List of contacts. */
    private MySpinScrollableRecyclerView recyclerView;
    /**
     * Kept so the arrow handlers can call scrollToPosition on it directly.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**  The adapter for the recyclerView.*/
    protected ContactsAdapter adapter;
    /**
     * Non-null while a load is pending; cleared when a load finishes and when it is cancelled.
     */
    private LoadContactsTask loadTask;
    /** Set once a contact load has finished and fed the adapter. */
    private boolean contactsLoaded;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host lacks the interface, only an error is logged and callback keeps its previous
        // value.
        if (context instanceof ContactsVirtualAppActionCallback) {
            callback = (ContactsVirtualAppActionCallback) context;
        } else {
            Log.e("MySpin:ContactsMoving", context.toString() + " must implement ContactsVirtualAppActionCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent class builds the root view; everything below runs only when it returns one.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView != null) {
            configureHeader(false);
            //here we set the headline
            titleView.setText(getResources().getString(AppResources.string.contacts_title));
            titleView.setTextColor(ContextCompat.getColor(getActivity(), AppResources.color.title_text));
            ViewStub contentLayout = (ViewStub) rootView.findViewById(AppResources.id.content_stub);
            contentLayout.setLayoutResource(AppResources.layout.contacts_moving_content);
            // The stub must be inflated before the dummy_lane, empty_view and contacts_list
            // lookups below, since those views come from the inflated layout.
            contentLayout.inflate();
            final View dummyLane = rootView.findViewById(AppResources.id.dummy_lane);
            final ViewGroup.LayoutParams params = dummyLane.getLayoutParams();
            // Example: with a tile size of 100 px, the lane is made 200 px tall.
            params.height = (int) (DisplayUtils.getTileSize() * 2);

            final TextView emptyView = (TextView) rootView.findViewById(AppResources.id.empty_view);
            emptyView.setText(getResources().getString(AppResources.string.no_contacts));
            // Example: a text_size of 20 px gives 26 px for the empty-view text; the int cast
            // drops any fractional pixel.
            final float factor = 1.3f;
            emptyView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    (int) (getResources().getDimension(AppResources.dimen.text_size) * factor));
            emptyView.setTextColor(ContextCompat.getColor(getActivity(), AppResources.color.empty_text));

            View loadingIndicator = rootView.findViewById(AppResources.id.loading_indicator);
            recyclerView = (MySpinScrollableRecyclerView) rootView.findViewById(AppResources.id.contacts_list);
            // Vertical drag scrolling is switched off, so the list is moved through the
            // scrollToPosition calls in scrollToPrevious and scrollToNext.
            layoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setEmptyView(emptyView);
            recyclerView.setLoadingIndicator(loadingIndicator);
            // List state changes arrive in onListStateChanged, which resets the arrow opacity.
            recyclerView.setStateListener(this);
            recyclerView.setHasFixedSize(true);
            previousButton = (ImageView) rootView.findViewById(AppResources.id.previous_button);
            nextButton = (ImageView) rootView.findViewById(AppResources.id.next_button);
            int arrowButtonColor = ContextCompat.getColor(getActivity(), AppResources.color.arrow_button);
            float arrowButtonDiameter = getResources().getDimension(AppResources.dimen.arrow_button_diameter);
            float arrowButtonMargin = getResources().getDimension(AppResources.dimen.arrow_button_margin);
            ArrowDrawable arrowDrawableLeft = new ArrowDrawable(arrowButtonColor, arrowButtonDiameter, arrowButtonMargin);
            ArrowDrawable arrowDrawableRight = new ArrowDrawable(arrowButtonColor, arrowButtonDiameter, arrowButtonMargin);
            previousButton.setImageDrawable(arrowDrawableLeft);
            nextButton.setImageDrawable(arrowDrawableRight);
            // Both arrows share onClick, which tells them apart by reference.
            previousButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    protected boolean shouldShowTitle() {
        return true;
    }

    @Override
    public boolean isSwipeEnabled(boolean isRightSwipe) {
        return false;
    }

    @Override
    protected void onFragmentHidden() {
        //nothing
    }

    @Override
    protected void onFragmentShown() {
        //nothing
    }

    /**
     * The adapter is created only once per view. A null adapter marks the first resume, so the
     * list is attached here. Loading starts on any resume until a load has finished.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter == null) {
            adapter = new ContactsMovingAdapter(this);
            // Position 0 puts the arrows in the first-item state; while the list is empty both are
            // dimmed anyway.
            updateButtonAlpha(0);
            recyclerView.setAdapter(adapter);
        }
        // A non-null loadTask means a load is still pending, so no second one starts; since
        // onPause nulls it, a load cancelled by a pause is started again on the next resume.
        if (!contactsLoaded && loadTask == null) {
            loadTask = new LoadContactsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onPause() {
        // Cancelling here keeps the task's result from reaching the adapter after the pause, since
        // a cancelled AsyncTask runs onCancelled instead of onPostExecute.
        cancelLoadTask();
        super.onPause();
    }

    /**
     * Called when an item in the list is clicked.
     * Hands a phone entry or the first matching address entry of the contact over to the callback.
     *
     * @param searchResult the selected item info row
     */
    @Override
    public void onItemClicked(final ContactSearchResult searchResult) {
        // Type 1 is treated as a call request using the contact's display name and the result
        // value as the number.
        if (searchResult.getType() == 1) {
            callback.onCallRequested(searchResult.getContact().getDisplayName(), searchResult.getValue());

        } else if (searchResult.getType() == 2) {
            // The match is made by comparing each address item's event string with the result
            // value; items without an event are skipped.
            for (ContactItem addressName : searchResult.getContact().getAddresses()) {
                if (addressName != null &&
                        addressName.getEvent() != null &&
                        addressName.getEvent().toString().equals(searchResult.getValue())) {
                    callback.onEventSelected(addressName.getEvent());
                    break;
                }
            }
        }
    }

    /**
     * Scrolls the list when one of the arrow buttons is clicked;
     * other clicks are passed on to the parent class.
     *
     * @param view The clicked view.
     */
    @Override
    public void onClick(View view) {
        // Only the two arrow views scroll; any other clicked view is left to the parent class.
        if (view == previousButton) {
            scrollToPrevious();
        } else if (view == nextButton) {
            scrollToNext();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public boolean handleFocusEvent(final MySpinFocusControlEvent focusControlEvent) {
        boolean consumeEvent = true;
        int keyCode = focusControlEvent.getKeyCode();
        final int layoutDirection = getResources().getConfiguration().getLayoutDirection();
        final boolean isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;
        // If layout direction is 'RTL'
        // swap the previous <-> next key so the 'next' key will perform a scroll 'left'
        // and the 'previous' key a scroll 'right'..
        if (isRtl && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (isRtl && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        }
        // A press only shows the arrow as pressed; the list scrolls on release (action 1 or 1011),
        // so a press without a release never moves it.
        if (focusControlEvent.getAction() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    previousButton.setPressed(true);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    nextButton.setPressed(true);
                    break;
                // Codes 1000 and 1002 act like left and up, and 1001 and 1003 act like right and
                // down; unlike the DPAD arrows they are not swapped for RTL.
                case 1000:
                case 1002:
                    previousButton.setPressed(true);
                    break;
                case 1001:
                case 1003:
                    nextButton.setPressed(true);
                    break;
                // Unlisted keys leave consumeEvent false, so the event is reported as unconsumed.
                default:
                    consumeEvent = false;
            }
        } else if (focusControlEvent.getAction() == 1
                || focusControlEvent.getAction() == 1011) {
            // The first child is the item Enter acts on; it is read before any scrolling done in
            // this event.
            final View firstRecyclerListViewElement = recyclerView.getChildAt(0);
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    previousButton.setPressed(false);
                    scrollToPrevious();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    nextButton.setPressed(false);
                    scrollToNext();
                    break;
                // Enter is consumed only on release; on press it falls to the default case and is
                // not consumed.
                case KeyEvent.KEYCODE_ENTER:
                    if (firstRecyclerListViewElement != null) {
                        firstRecyclerListViewElement.callOnClick();
                    }
                    break;
                case 1000:
                case 1002:
                    previousButton.setPressed(false);
                    scrollToPrevious();
                    break;
                case 1001:
                case 1003:
                    nextButton.setPressed(false);
                    scrollToNext();
                    break;
                default:
                    consumeEvent = false;
            }
        }
        return consumeEvent;
    }

    @Override
    public boolean onKeyRepeat(final int keyCode, final boolean keyTyped) {
        return false;
    }

    /**
     * Shows the item before the first visible one.
     */
    private void scrollToPrevious() {
        final View firstVisibleElement = recyclerView.getChildAt(0);
        // Example: with 5 items, a first visible index of 3 scrolls to 2 and leaves both arrows
        // fully opaque, while index 0 does nothing.
        final int adapterPosition = recyclerView.getChildAdapterPosition(firstVisibleElement);
        if (adapterPosition > 0) {
            layoutManager.scrollToPosition(adapterPosition - 1);
            updateButtonAlpha(adapterPosition - 1);
        }
    }

    /**
     * Shows the item after the first visible one, unless the last item is reached.
     */
    private void scrollToNext() {
        final View firstVisibleElement = recyclerView.getChildAt(0);
        final int adapterPosition = recyclerView.getChildAdapterPosition(firstVisibleElement);
        // Example: with 5 items the last index is 4, so index 3 scrolls to 4 and dims the next
        // arrow, while index 4 stays put.
        if (adapterPosition < adapter.getItemCount() - 1) {
            layoutManager.scrollToPosition(adapterPosition + 1);
            updateButtonAlpha(adapterPosition + 1);
        }
    }

    @Override
    public void onListStateChanged(final MySpinScrollableRecyclerView.StateListener.ListState state) {
        // Empty and uninitialized lists pass -1, which is not a valid item position; any other
        // state resets the arrows to position 0.
        if (state == MySpinScrollableRecyclerView.StateListener.ListState.EMPTY
                || state == MySpinScrollableRecyclerView.StateListener.ListState.UNINITIALIZED) {
            updateButtonAlpha(-1);
        } else {
            updateButtonAlpha(0);
        }
    }

    /**
     * Opacity 0.3 marks an arrow that cannot step further and 1 marks one that can. Example with 5
     * items: 0 dims only previous, 4 dims only next, 2 shows both; with a single item, 0 dims
     * both.
     */
    private void updateButtonAlpha(final int scrollPosition) {
        // Deselect buttons while list is empty.
        if (recyclerView.isEmpty()) {
            previousButton.setAlpha(0.3f);
            nextButton.setAlpha(0.3f);
        } else {
            if (scrollPosition == 0 && scrollPosition != adapter.getItemCount() - 1) {
                previousButton.setAlpha(0.3f);
                nextButton.setAlpha(1f);
            } else if (scrollPosition == 0 && scrollPosition == adapter.getItemCount() - 1) {
                previousButton.setAlpha(0.3f);
                nextButton.setAlpha(0.3f);
            } else if (scrollPosition == adapter.getItemCount() - 1) {
                previousButton.setAlpha(1f);
                nextButton.setAlpha(0.3f);
            } else {
                previousButton.setAlpha(1f);
                nextButton.setAlpha(1f);
            }
        }
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            // cancel(true) may interrupt the worker thread; nulling loadTask lets the next
            // onResume start a fresh load.
            loadTask.cancel(true);
            loadTask = null;
        }
    }


    @Override
    public String getScreenName() {
        return "ContactsTwoWheelerMoving";
    }

    /**
     * AsyncTask for loading all contacts and sending the information to the adapter.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<ContactSearchResult>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ContactSearchResult> doInBackground(Void... params) {
            return loadContacts(params);
        }

        protected ArrayList<ContactSearchResult> loadContacts(Void... params) {
            // Looper.prepare throws if the thread already has a looper, so it is called only when
            // there is none.
            if (Looper.myLooper() == null) {
                // prepare a looper if the worker thread has none yet
                Looper.prepare();
            }
            final ArrayList<ContactSearchResult> contacts;
            // getActivity is called from the background thread here, and the contacts are fetched
            // in full before anything reaches the adapter.
            contacts = ContactRepository.getContacts(getActivity(), -1);
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactSearchResult> contacts) {
            // onPostExecute runs on the main thread, so the adapter is updated there.
            onContactsLoaded(contacts);
        }

        protected void onContactsLoaded(ArrayList<ContactSearchResult> contacts) {
            // contactsLoaded is set only here, so a load cancelled before it finishes leaves it
            // false and the next resume loads again.
            adapter.setContacts(contacts);
            contactsLoaded = true;
            loadTask = null;
            super.onPostExecute(contacts);
        }
    }
}
