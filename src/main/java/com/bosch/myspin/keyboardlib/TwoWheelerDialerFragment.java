/*
 * Shows recent calls one at a time, for two-wheeler use, on a page that user gestures cannot
 * scroll and that moves only through arrow buttons or focus keys. The call log is read once by a
 * background task; later resumes keep the loaded items. handleFocusEvent maps key presses to the
 * previous and next arrows, mirrors left and right for right-to-left layouts, and clicks the shown
 * row on ENTER. The arrow buttons are dimmed when the list is empty or the shown row is first or
 * last. A row click asks the host's dialer callback to call that number.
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

import java.util.ArrayList;

/**
 * Fragment to display a list of recently dialed phone numbers.
 */
public class TwoWheelerDialerFragment extends BaseContactsFragment
        implements View.OnClickListener, MySpinScrollableRecyclerView.StateListener, ItemClickListener<RecentCall>,
        FocusEventHandler {

    /**
     * Dialer callback used to pass actions to the dialer virtual app.
     */
    protected ContactsVirtualAppActionCallback dialerCallback;

    /**
     * Built in onCreateView; the item shown is always its first child.
     */
    private MySpinScrollableRecyclerView recyclerView;

    /**
     * Call history adapter.
     */
    protected CallListAdapter adapter;

    /**
     * Vertical scrolling is turned off, so only scrollToPosition calls on this manager change the
     * shown row.
     */
    private RecyclerView.LayoutManager layoutManager;

    private ImageView prevButton;
    private ImageView nextButton;

    private DialerLoadTask loadTask;

    /**
     * Set once the first load finishes and never cleared, so later resumes do not reload.
     */
    private boolean recentsLoaded;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the callback; otherwise dialerCallback stays null.
        if (context instanceof ContactsVirtualAppActionCallback) {
            dialerCallback = (ContactsVirtualAppActionCallback) context;
        } else {
            Log.e("MySpin:DialerMoving", context.toString()
                    + " must implement DialerVirtualAppActionCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // All view setup is skipped when the base class returns no root view.
        if (rootView != null) {

            // hide search
            setSearchVisible(false);
            titleView.setText(getResources().getString(AppResources.Strings.NO_RECENT_CALLS));
            titleView.setTextColor(ContextCompat.getColor(getActivity(),
                    AppResources.Colors.SECONDARY_TEXT));

            ViewStub dialerStub = (ViewStub) rootView.findViewById(AppResources.Ids.DIALER_STUB);
            dialerStub.setLayoutResource(AppResources.Layouts.DIALER_STUB);
            // The dialer layout is inflated into the stub before the list and arrows inside it are
            // looked up.
            dialerStub.inflate();

            // The spacer is twice the scale value, truncated; a scale of 40.5 gives 81.
            float spacerExtraSpace = 2.0f * DisplayUtils.getScale();
            rootView.findViewById(AppResources.Ids.EMPTY_SPACER).getLayoutParams().height = (int)spacerExtraSpace;

            TextView emptyText = (TextView) rootView.findViewById(AppResources.Ids.EMPTY_TEXT);
            emptyText.setText(getResources().getString(AppResources.Strings.NO_CALLS_HINT));
            // The empty text is 1.3 times the dimension, truncated to whole pixels; a 20 px
            // dimension gives 26 px.
            float textScale = 1.3f;
            float emptyTextSize = getResources().getDimension(AppResources.Dimens.EMPTY_TEXT_SIZE);
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(emptyTextSize * textScale));
            emptyText.setTextColor(ContextCompat.getColor(getActivity(),
                    AppResources.Colors.EMPTY_TEXT));

            View loadingIndicator = rootView.findViewById(AppResources.Ids.LOADING_INDICATOR);

            recyclerView = (MySpinScrollableRecyclerView) rootView.findViewById(AppResources.Ids.LIST);
            layoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public boolean canScrollVertically() {
                    // Turns off user scrolling, so a swipe cannot move to another row.
                    return false;
                }
            };
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setEmptyView(emptyText);
            recyclerView.setLoadingIndicator(loadingIndicator);
            recyclerView.setStateListener(this);
            recyclerView.setHasFixedSize(true);

            prevButton = (ImageView)rootView.findViewById(AppResources.Ids.PREV_BUTTON);
            nextButton = (ImageView)rootView.findViewById(AppResources.Ids.NEXT_BUTTON);

            float arrowWidth = getResources().getDimension(AppResources.Dimens.ARROW_WIDTH);
            float arrowHeight = getResources().getDimension(AppResources.Dimens.ARROW_HEIGHT);
            int color = ContextCompat.getColor(getActivity(),
                    AppResources.Colors.ACCENT);
            // Each button gets its own drawable, so pressed state and alpha on one arrow do not
            // affect the other.
            ArrowDrawable prevDrawable = new ArrowDrawable(color, arrowWidth, arrowHeight);
            ArrowDrawable nextDrawable = new ArrowDrawable(color, arrowWidth, arrowHeight);
            prevButton.setImageDrawable(prevDrawable);
            nextButton.setImageDrawable(nextDrawable);

            prevButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);


        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Creates the adapter on the first resume and loads until one load completes. Later
        // resumes keep the adapter and the items already loaded.
        if (adapter == null) {
            adapter = new DialerListAdapter(this);
            // On first resume both arrows are set for the first row before the adapter is
            // attached.
            updateArrowsAlpha(0);
            recyclerView.setAdapter(adapter);
        }
        if (!recentsLoaded && loadTask == null) {
            loadTask = new DialerLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onPause() {
        // Clears loadTask, so the next resume starts a new load if none has finished yet.
        cancelLoading();
        super.onPause();
    }

    @Override
    protected void onSelectionCleared(){

    }

    @Override
    protected void onSearchCleared() {

    }

    @Override
    protected boolean requestInitialFocus() {
        // Always reports focus as handled without requesting it.
        return true;
    }

    @Override
    public void onItemClicked(RecentCall recentCall) {
        dialerCallback.onCallRequested(recentCall.getName(), recentCall.getNumber());
    }

    @Override
    public void onClick(View view) {
        if (view == prevButton) {
            scrollPrevious();
        } else if (view == nextButton) {
            scrollNext();
        } else {
            // Clicks on other views go to the base class.
            super.onClick(view);
        }
    }

    @Override
    public boolean handleFocusEvent(MySpinFocusControlEvent event) {
        boolean consume = false;
        int keyCode = event.getKeyCode();
        int layoutDirection = getResources().getConfiguration().getLayoutDirection();
        boolean isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;

        // In right-to-left layouts left and right are swapped, so the left key still points at the
        // previous entry on screen.
        if (isRtl && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (isRtl && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        }

        // down event
        if (event.getAction() == 0) {
            switch (keyCode) {
                // keys for the previous entry
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case 1000:
                case 1002:
                    prevButton.setPressed(true);
                    consume = true;
                    break;
                // keys for the next entry
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case 1001:
                case 1003:
                    nextButton.setPressed(true);
                    consume = true;
                    break;
            }

            // release events (actions 1 and 1011)
        } else if (event.getAction() == 1
                || event.getAction() == 1011) {

            // get the current item
            View selectedItem = recyclerView.getChildAt(0);

            switch (keyCode) {
                // keys for the previous entry
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case 1000:
                case 1002:
                    prevButton.setPressed(false);
                    scrollPrevious();
                    consume = true;
                    break;
                // keys for the next entry
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case 1001:
                case 1003:
                    nextButton.setPressed(false);
                    scrollNext();
                    consume = true;
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    // With an empty list there is no child; the key is still consumed.
                    if (selectedItem != null) {
                        selectedItem.callOnClick();
                    }
                    consume = true;
                    break;
            }
        } else {
            // all other actions are consumed
            consume = true;
        }

        return consume;
    }

    private void scrollPrevious() {
        // get the current item
        View selectedItem = recyclerView.getChildAt(0);

        // try to scroll to the previous item
        int position = recyclerView.getChildAdapterPosition(selectedItem);
        if (position > 0) {
            layoutManager.scrollToPosition(position - 1);
            updateArrowsAlpha(position - 1);
        }
    }

    private void scrollNext() {
        // get the current item
        View selectedItem = recyclerView.getChildAt(0);

        // try to scroll to the next item
        int position = recyclerView.getChildAdapterPosition(selectedItem);
        // With 5 items, position 3 moves to 4 and position 4 stays on the last item.
        if (position < adapter.getItemCount() - 1) {
            layoutManager.scrollToPosition(position + 1);
            updateArrowsAlpha(position + 1);
        }
    }

    @Override
    public void onListStateChanged(MySpinScrollableRecyclerView.StateListener.ListState state) {
        if (state == MySpinScrollableRecyclerView.StateListener.ListState.EMPTY
                || state == MySpinScrollableRecyclerView.StateListener.ListState.UNINITIALIZED) {

            // -1 is passed when the list is empty or uninitialized, and 0 otherwise, so a filled
            // list shows the arrows for the first row.
            updateArrowsAlpha(-1);
        } else {
            updateArrowsAlpha(0);
        }
    }

    private void updateArrowsAlpha(int position) {
        // Empty list dims both arrows. With 3 items: position 0 dims only prev, position 2 dims
        // only next, position 1 shows both. With 1 item, position 0 dims both.
        if (recyclerView.isEmpty()) {
            prevButton.setAlpha(0.3f);
            nextButton.setAlpha(0.3f);
        } else if (position == 0
                && position != adapter.getItemCount() - 1) {
            prevButton.setAlpha(0.3f);
            nextButton.setAlpha(1.0f);
        } else if (position == 0
                && position == adapter.getItemCount() - 1) {
            prevButton.setAlpha(0.3f);
            nextButton.setAlpha(0.3f);
        } else if (position == adapter.getItemCount() - 1) {
            prevButton.setAlpha(1.0f);
            nextButton.setAlpha(0.3f);
        } else {
            prevButton.setAlpha(1.0f);
            nextButton.setAlpha(1.0f);
        }
    }

    private void cancelLoading() {
        // Cancelling also stops onPostExecute, so recentsLoaded stays false for a load that was
        // cut off.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private class DialerLoadTask extends AsyncTask<Void, Void, ArrayList<RecentCall>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<RecentCall> doInBackground(Void... voids) {
            return loadRecents(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<RecentCall> recentCalls) {
            onRecentsLoaded(recentCalls);
        }

        protected ArrayList<RecentCall> loadRecents(Void... voids) {
            // The worker thread gets a Looper before CallLogLoader.load runs, and only if it has
            // none yet.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            return CallLogLoader.load(getActivity());
        }

        protected void onRecentsLoaded(ArrayList<RecentCall> recentCalls) {
            // Runs on the main thread; setting recentsLoaded here stops any further loads on
            // resume.
            recyclerView.setAdapter(adapter);
            adapter.setItems(recentCalls);
            loadTask = null;
            recentsLoaded = true;

            super.onPostExecute(recentCalls);
        }
    }

    @Override
    public boolean onFocusMoved(int direction, boolean consumed) {
        // Always returns false, leaving focus moves to other handlers.
        return false;
    }

    @Override
    public String getListName() {
        // Fixed name for this list.
        return "DialerTwoWheelerMoving";
    }

    @Override
    public boolean setFocusRequested(boolean enabled) {
        // Always returns false, whatever is requested.
        return false;
    }
}
