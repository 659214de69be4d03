/*
 * Shows the recent call log in a scrollable list and starts a call through the host's dialer
 * callback when a row is clicked. A background task reads the call log and hands the result to the
 * adapter on the main thread. Each reload cancels any running load first, so at most one task is
 * active. If the call log permission was granted when the fragment was created, a content observer
 * reloads the list whenever the call log changes while the fragment is resumed. The selected row
 * is tracked by id, so after a reload the selection follows its call to the call's new position.
 */
package com.bosch.myspin.keyboardlib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.virtualapps.contacts.ContactsVirtualAppActionCallback;

import java.util.ArrayList;

/**
 * Fragment to display a list of recently dialed phone numbers.
 */
public class RecentsFragment extends BaseCallsFragment implements ItemClickListener<RecentCall> {

    /**
     * Dialer callback used to pass actions to the dialer virtual app.
     */
    protected ContactsVirtualAppActionCallback dialerCallback;
    /**
     * Call history adapter.
     */
    protected CallListAdapter adapter;
    /**
     * Null when the call log permission was missing at creation; registration and unregistration
     * are then skipped.
     */
    private ContentObserver callLogObserver;
    /**
     * The task that is running, or null; it is cleared when a load finishes or is cancelled.
     */
    private RecentsLoadTask loadTask;

    /**
     * Position of the selected row when the screen was last hidden; -1 if the selected id was not
     * found then.
     */
    private int savedPosition;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the callback; otherwise dialerCallback stays null and the click
        // and search paths that use it are not served.
        if (context instanceof ContactsVirtualAppActionCallback) {
            dialerCallback = (ContactsVirtualAppActionCallback) context;
        } else {
            Log.e("MySpin:RecentsFragment", context.toString()
                    + " must implement ContactsVirtualAppActionCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context != null) {
            // Permission is checked only once, here, so a permission granted later does not create
            // the observer until the fragment is created again.
            int result = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
            if (result == PackageManager.PERMISSION_GRANTED) {
                // A Handler built with no arguments is tied to the looper of the thread running
                // onCreate, so onChange and the view work in reloadRecents run there.
                callLogObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange, uri);
                        reloadRecents();
                    }
                };
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        titleView.setText(getResources().getString(AppResources.Strings.NO_RECENT_CALLS));
        titleView.setTextColor(ContextCompat.getColor(getActivity(), AppResources.Colors.ACCENT));
        iconView.setImageResource(AppResources.DrawableIds.RECENTS_ICON);
        backgroundView.setBackgroundColor(getResources().getColor(AppResources.Colors.BACKGROUND));
        subtitleView.setText(getResources().getString(AppResources.Strings.NO_CALLS_HINT));
        thumbSwitch.setThumbColor(ContextCompat.getColor(getActivity(), AppResources.Colors.THUMB));
        iconView.setBackground(ContextCompat.getDrawable(getActivity(), AppResources.DrawableIds.RECENTS_BACKGROUND));
        // Pointing up and down focus at the list itself keeps key focus inside the list at both
        // ends.
        recyclerView.setNextFocusUpId(recyclerView.getId());
        recyclerView.setNextFocusDownId(recyclerView.getId());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new adapter is made on every resume and must exist before reloadRecents attaches it to
        // the list.
        adapter = new CallListAdapter(this);
        reloadRecents();

        // register content observer
        Context context = getContext();
        if (context != null) {
            if (callLogObserver != null) {
                // notifyForDescendants is true, so changes to any URI under the call log URI also
                // trigger a reload.
                context.getContentResolver()
                        .registerContentObserver(CallLog.Calls.CONTENT_URI, true,
                                callLogObserver);
            }
        }
    }

    @Override
    public void onPause() {

        // unregister content observer
        Context context = getContext();
        if (context != null) {
            if (callLogObserver != null) {
                context.getContentResolver().unregisterContentObserver(callLogObserver);
            }
        }

        // A cancelled AsyncTask does not run onPostExecute, so no load result reaches the views
        // after pause.
        cancelLoading();

        super.onPause();
    }

    @Override
    public void onScreenShown() {
        super.onScreenShown();
        // The base class field is set before reloading, so the list is fresh each time the screen
        // is shown.
        screenShown = true;
        reloadRecents();
    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();
        clearFocus();
        // Records where the selected id sits now, so onListStateChanged can move the selection
        // after the next load.
        savedPosition = findSelectedPosition();
    }

    private void reloadRecents() {
        // Cancel first, so only the newest task can deliver results.
        cancelLoading();
        recyclerView.setAdapter(adapter);
        loadTask = new RecentsLoadTask();
        loadTask.execute();
    }

    @Override
    public void onListStateChanged(MySpinScrollableRecyclerView.StateListener.ListState state) {
        if (state == MySpinScrollableRecyclerView.StateListener.ListState.FILLED) {
            // Only a full list is searched. For example, with savedPosition 2 and the selected
            // call now at 3 after a new call arrived on top, delta is 1 and selectedIndex becomes
            // 3.
            int newPosition = findSelectedPosition();
            if (newPosition != -1 && newPosition != savedPosition) {
                int delta = newPosition - savedPosition;
                selectedIndex = savedPosition + delta;
            }
        }
        // The base handler runs after selectedIndex is updated, so it uses the new index.
        super.onListStateChanged(state);
    }

    private int findSelectedPosition() {
        int position = -1;
        // Linear scan that stops at the first row whose id matches selectedId and returns -1 when
        // none does or the list is empty.
        for (int i = 0; i < adapter.getItemCount() && position == -1; i++) {
            long id = adapter.getItemId(i);
            if (id == selectedId) {
                position = i;
            }
        }
        return position;
    }

    @Override
    public void onItemClicked(RecentCall recentCall) {

        // Selection is cleared before the call request is made.
        onSelectionCleared();

        dialerCallback.onCallRequested(recentCall.getName(), recentCall.getNumber());
    }

    @Override
    public boolean requestInitialFocus() {
        // Whether focus is needed comes from the focus settings; the result is always true because
        // setFocusRequested always returns true.
        return setFocusRequested(focusSettings.isFocusRequired());
    }

    @Override
    public boolean setFocusRequested(boolean enabled) {
        if (enabled) {

            // When the base class does not take focus, the list is focused directly.
            if (!super.setFocusRequested(true)) {
                recyclerView.requestFocus();
            }
        } else {
            super.setFocusRequested(false);
        }

        return true;
    }

    @Override
    protected void onSearchCleared() {
        dialerCallback.clearSearch();
    }

    private boolean cancelLoading() {
        // Returns true only if a task existed and was cancelled.
        boolean isCancelled = false;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
            isCancelled = true;
        }
        return isCancelled;
    }

    private class RecentsLoadTask extends AsyncTask<Void, Void, ArrayList<RecentCall>> {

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
            // Runs on the main thread; the adapter is attached again before items are set, and
            // clearing loadTask marks that no load is pending.
            recyclerView.setAdapter(adapter);
            adapter.setItems(recentCalls);
            loadTask = null;

            super.onPostExecute(recentCalls);
        }
    }

    @Override
    public String getListName() {
        // Fixed name for this list.
        return "RecentsList";
    }
}
