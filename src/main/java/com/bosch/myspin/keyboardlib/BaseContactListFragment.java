/*
 * Builds the contact list screen: a header with icon, title and button container above a list that
 * is wired to its empty hint, loading indicator and scroll bar. The list reports its state to
 * onListStateChanged, and once it is FILLED it jumps to the row recorded by reload. The host
 * arrives through BaseFragment.onAttach and is copied into focusManager. onRestoreFocus (run from
 * BaseFragment.onResume) focuses the saved view or the first row only while focus navigation is
 * active. Head unit keys take the path onFocusAction → handleKey → handleBack → onBackRequested,
 * which pops the back stack.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.ScrollBar;

/**
 * Base of the contact list screens: a header (icon, title, button container) above a list with a
 * scroll bar and a hint shown while the list is empty. The header icon triggers the header action.
 */
public abstract class BaseContactListFragment extends BaseFragment
        implements View.OnClickListener, MySpinScrollableRecyclerView.StateListener {

    /**
     * The view fields are set in onCreateView and are null before it, so setHeaderActionEnabled,
     * reload, hasListFocus and the other methods that use them need the view to be created first.
     */
    protected View headerView;
    protected TextView titleView;
    protected ImageView iconView;
    protected TextView hintText;
    protected ScrollBar scrollBar;
    protected MySpinScrollableRecyclerView recyclerView;
    protected RelativeLayout buttonContainer;
    protected LinearLayoutManager listScroller;
    /** The hosting activity, which follows the focus mode and shows dialogs; null while detached. */
    protected BaseActivity focusManager;

    /** True while the list shall scroll to scrollPosition/scrollOffset once it is filled. */
    protected boolean needsScroll;
    /**
     * The adapter row index and that row's top in pixels, as passed to scrollToPositionWithOffset.
     */
    protected int scrollPosition;
    protected int scrollOffset;

    /**
     * Called when the header icon is clicked while the header action is enabled.
     */
    protected abstract void onHeaderAction();

    /**
     * @return the name of the screen, also the name of its back stack entry.
     */
    public abstract String getScreenName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read after super.onAttach, because BaseFragment.onAttach is what sets dialogManager; it
        // stays null when the context is not a BaseActivity.
        focusManager = dialogManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // super.onDetach has already cleared dialogManager; clearing this copy too makes
        // onRestoreFocus treat the fragment as outside focus navigation.
        focusManager = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view made again (back from another screen) gets a new list, which takes over the adapter.
        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        View view = inflater.inflate(R.layout.contacts_list_fragment, container, false);
        headerView = view.findViewById(R.id.header);
        titleView = (TextView) view.findViewById(R.id.title);
        iconView = (ImageView) view.findViewById(R.id.header_icon);
        // setOnClickListener also makes the icon clickable, so the header action is on until
        // setHeaderActionEnabled(false) is called.
        iconView.setOnClickListener(this);
        hintText = (TextView) view.findViewById(R.id.hint);
        buttonContainer = (RelativeLayout) view.findViewById(R.id.button_container);
        recyclerView = (MySpinScrollableRecyclerView) view.findViewById(R.id.list);
        // A new layout manager for each new list; reload and onScrollStateChanged act through
        // listScroller, so it must belong to the current list.
        listScroller = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(listScroller);
        recyclerView.setEmptyView(hintText);
        recyclerView.setLoadingIndicator(view.findViewById(R.id.loading_indicator));
        // Every state change reaches onListStateChanged and then onScrollStateChanged.
        recyclerView.setStateListener(this);
        scrollBar = (ScrollBar) view.findViewById(R.id.scrollBar);
        scrollBar.setMySpinScrollable(recyclerView);
        // On the first creation recyclerView was null, so no adapter is carried over and
        // subclasses must set one.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public String getFragmentTag() {
        // Using the screen name as the tag keeps the fragment tag and the back stack entry name
        // the same.
        return getScreenName();
    }

    /**
     * Enables the header icon as a button for the header action (e.g. back).
     */
    protected void setHeaderActionEnabled(boolean enabled) {
        // Clickability also serves as the enabled flag that onClick checks; focusable lets the
        // knob reach the icon only while it is enabled.
        iconView.setClickable(enabled);
        iconView.setFocusable(enabled);
    }

    @Override
    public void onClick(View view) {
        // With only clickability checked, a disabled icon that still receives a click does
        // nothing.
        if (view == iconView && iconView.isClickable()) {
            onHeaderAction();
        }
    }

    /**
     * Reloads the list; the list returns to the first visible row once it is filled again.
     */
    public void reload() {
        // findFirstVisibleItemPosition gives NO_POSITION (-1) when no row is shown; max turns that
        // into 0, so an empty list later scrolls to the top.
        scrollPosition = Math.max(0, listScroller.findFirstVisibleItemPosition());
        View first = listScroller.findViewByPosition(scrollPosition);
        // The top of the first visible row relative to the list, e.g. row 5 scrolled 30 px out of
        // view gives -30, and scrollToPositionWithOffset(5, -30) shows the same pixels again; a
        // row that is not laid out gives 0.
        scrollOffset = first != null ? first.getTop() : 0;
    }

    /**
     * Called when the shown data changed.
     */
    public void onDataChanged() {
    }

    /**
     * Shows the data again.
     */
    public void refresh() {
        // By default a refresh only records the scroll position, exactly as reload does.
        reload();
    }

    @Override
    public void onListStateChanged(MySpinScrollableRecyclerView.StateListener.ListState state) {
        // Forwards the state so subclasses override one method only.
        onScrollStateChanged(state);
    }

    /**
     * Called when the list state changes; a filled list scrolls to the pending position.
     */
    public void onScrollStateChanged(MySpinScrollableRecyclerView.StateListener.ListState state) {
        // The knob cannot move into the list while it is empty or loading.
        recyclerView.setFocusable(state == MySpinScrollableRecyclerView.StateListener.ListState.FILLED);
        if (state == MySpinScrollableRecyclerView.StateListener.ListState.FILLED && needsScroll) {
            // Cleared before scrolling, so one request leads to exactly one jump and later FILLED
            // states leave the scroll position alone.
            needsScroll = false;
            listScroller.scrollToPositionWithOffset(scrollPosition, scrollOffset);
        }
    }

    /**
     * Called when the focus moved; subclasses remember their focused view.
     */
    public void updateFocusTarget() {
        saveFocus();
    }

    /**
     * @return true if an item of the list has the focus.
     */
    public boolean hasListFocus() {
        return recyclerView.isItemFocused();
    }

    /**
     * Gives the list the focus (the saved item, else the first one) or takes it away.
     *
     * @return true if a list item took the focus
     */
    public boolean setListFocus(boolean focus) {
        // Taking the focus away always reports false.
        if (!focus) {
            recyclerView.clearFocus();
            return false;
        }
        // First tries the view saved by BaseFragment.saveFocus.
        if (restoreFocus(true)) {
            return true;
        }
        // getChildAt(0) is the first laid-out child, which is the first visible row and not
        // adapter position 0 when the list is scrolled.
        return recyclerView.getChildCount() > 0 && recyclerView.getChildAt(0).requestFocus();
    }

    @Override
    protected boolean onRestoreFocus() {
        // Outside focus navigation, or while detached, this passes false, which only clears the
        // list focus; the saved view is kept.
        return setListFocus(focusManager != null && focusManager.isFocusNavigationActive());
    }

    /**
     * Handles the BACK key of the head unit; goes back from the screen.
     *
     * @return true if the key was consumed
     */
    public boolean handleBack() {
        onBackRequested();
        // The key is always reported as consumed, even when onBackRequested found nothing to pop.
        return true;
    }

    /**
     * Called when the user goes back from this screen; closes it.
     */
    protected void onBackRequested() {
        // On the first screen (an empty back stack), or while detached, going back does nothing.
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Shows or hides the header.
     */
    protected void setHeaderVisible(boolean visible) {
        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles a BACK key action of the head unit (1 released, 1011 leave touch mode).
     *
     * @param keyCode  the action
     * @param consumed true if the subclass already used the key
     * @return true if the key was consumed
     */
    public boolean handleKey(int keyCode, boolean consumed) {
        // A subclass that already used the key short-circuits handleBack, so the screen does not
        // also close; all other codes are left unconsumed.
        if (keyCode == 1 || keyCode == 1011) {
            return consumed || handleBack();
        }
        return false;
    }

    @Override
    public boolean onFocusAction(int action, boolean isPressed) {
        // Every action, including the press (0), arrives here with consumed false and isPressed
        // ignored, so only the two listed codes go back.
        return handleKey(action, false);
    }
}
