/*
 * Builds the calls screen by inflating the call list layout into the content stub of
 * BaseContactsFragment's view. It then wires the recycler view to the empty text, the loading
 * indicator, the scroll bar and this fragment as state listener. onPause saves the position and id
 * of the focused call. When the list reports FILLED while the activity is in focus mode, that
 * position is focused again, and setFocusRequested uses it as well. onSelectionCleared resets both
 * values to -1.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.ScrollBar;

/**
 * Base of the call list screens: the header of {@link BaseContactsFragment} above an icon and a
 * list of calls with a scroll bar; the subtitle is shown while the list is empty. The selected
 * call is kept by its id while the list reloads.
 */
public abstract class BaseCallsFragment extends BaseContactsFragment
        implements MySpinScrollableRecyclerView.StateListener {

    protected ImageView iconView;
    protected View backgroundView;
    protected TextView subtitleView;
    protected ScrollBar thumbSwitch;
    protected MySpinScrollableRecyclerView recyclerView;
    /** The hosting activity, which follows the focus mode; null while detached. */
    protected BaseActivity focusSettings;

    protected boolean screenShown;
    /** Position of the selected call; -1 if none. */
    protected int selectedIndex = -1;
    /** Id of the selected call; -1 if none. */
    protected long selectedId = -1;

    /**
     * @return the name of the list, also the name of the screen.
     */
    public abstract String getListName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Copied after super.onAttach and cleared again in onDetach; onListStateChanged checks it
        // for null.
        focusSettings = dialogManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        focusSettings = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The stub must exist in the view returned by super.onCreateView; inflating replaces it
        // with the call list, so the lookups below find views of that layout.
        ViewStub stub = (ViewStub) view.findViewById(R.id.content_stub);
        stub.setLayoutResource(R.layout.calls_list);
        stub.inflate();
        backgroundView = view.findViewById(R.id.calls_background);
        iconView = (ImageView) view.findViewById(R.id.icon);
        subtitleView = (TextView) view.findViewById(R.id.empty_text);
        recyclerView = (MySpinScrollableRecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The subtitle text view serves as the list's empty view.
        recyclerView.setEmptyView(subtitleView);
        recyclerView.setLoadingIndicator(view.findViewById(R.id.loading_indicator));
        recyclerView.setStateListener(this);
        thumbSwitch = (ScrollBar) view.findViewById(R.id.scrollBar);
        thumbSwitch.setMySpinScrollable(recyclerView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        onScreenShown();
    }

    @Override
    public void onPause() {
        // onScreenHidden runs before super.onPause, so the focused child is read while the list is
        // still in its shown state.
        onScreenHidden();
        super.onPause();
    }

    /**
     * Called when the screen is shown.
     */
    public void onScreenShown() {
    }

    /**
     * Called when the screen is left; remembers the selected call.
     */
    public void onScreenHidden() {
        screenShown = false;
        // The saved selection changes only when a child has focus; otherwise the previous index
        // and id stay as they were.
        View focused = recyclerView.getFocusedChild();
        if (focused != null) {
            // Position and stable id come from the same focused child; for example, a focused
            // third row gives index 2.
            selectedIndex = recyclerView.getChildAdapterPosition(focused);
            selectedId = recyclerView.getChildItemId(focused);
        }
    }

    /**
     * Takes the focus from the list.
     */
    public void clearFocus() {
        recyclerView.clearFocus();
    }

    /**
     * Forgets the selected call.
     */
    @Override
    protected void onSelectionCleared() {
        selectedIndex = -1;
        selectedId = -1;
    }

    @Override
    public void onListStateChanged(MySpinScrollableRecyclerView.StateListener.ListState state) {
        boolean filled = state == MySpinScrollableRecyclerView.StateListener.ListState.FILLED;
        // Only a FILLED list can take focus; any other state makes the list unfocusable.
        recyclerView.setFocusable(filled);
        // The saved position is focused again only when there is a saved index, a host is attached
        // and the host is in focus mode.
        if (filled && selectedIndex >= 0 && focusSettings != null && focusSettings.isFocusRequired()) {
            recyclerView.setCurrentFocusByPosition(selectedIndex);
        }
    }

    /**
     * Gives the list the focus (the selected call, else the first one) or takes it away.
     *
     * @return true if a list item took the focus
     */
    @Override
    public boolean setFocusRequested(boolean requested) {
        if (!requested) {
            recyclerView.clearFocus();
            return false;
        }
        // The saved index is used only while it is still inside the adapter; for example, index 5
        // with 3 items falls back to the first child.
        if (selectedIndex >= 0 && recyclerView.getAdapter() != null
                && selectedIndex < recyclerView.getAdapter().getItemCount()) {
            recyclerView.setCurrentFocusByPosition(selectedIndex);
            return recyclerView.isItemFocused();
        }
        // The fallback focuses the first attached child view, which need not be adapter position 0
        // if the list is scrolled; with no children it returns false.
        return recyclerView.getChildCount() > 0 && recyclerView.getChildAt(0).requestFocus();
    }
}
