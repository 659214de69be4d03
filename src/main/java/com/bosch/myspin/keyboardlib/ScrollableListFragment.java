/*
 * Base screen that inflates a header plus a list and wires them together in onCreateView. The list
 * gets a layout manager, empty view, loading indicator, scroll bar and this fragment as state
 * listener. Every view field is set there, so methods that use them need the view created first.
 * Focus flows through onRestoreFocus, restoreFocus and updateFocus, which place it on the saved
 * item or the first visible child. Hiding saves it and then clears it. Closing has two entry
 * points that both reach onCloseRequested and pop the back stack: the header icon click, and BACK
 * through onFocusAction, onFocusKey and onBackRequested. Subclasses override onBackRequested or
 * onCloseRequested to change where BACK and the icon lead.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.ScrollBar;

/**
 * Car screen with a header and a content area above a scrollable list. The list shows an empty
 * text and a loading indicator; the header icon and the BACK key close the screen.
 */
public abstract class ScrollableListFragment extends BaseFragment
        implements MySpinScrollableRecyclerView.StateListener, View.OnClickListener {

    protected View headerView;
    protected ImageView headerIcon;
    /** Header view the content of subclasses is placed after. */
    protected View anchorView;
    protected ImageView voiceButton;
    /** Area of the header for the content of subclasses. */
    protected RelativeLayout contentContainer;
    protected MySpinScrollableRecyclerView listView;
    protected TextView emptyTextView;
    protected ScrollBar scrollBar;
    /** The scroll bar of the list, also named scrollBar. */
    protected ScrollBar fastScroller;
    /** The hosting activity; kept after detach, so a task ending later still dismisses its dialog. */
    protected BaseActivity host;
    /** The hosting activity, which also follows the focus mode; null while detached. */
    protected BaseActivity focusHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both fields get the same object; only focusHelper is cleared in onDetach.
        host = dialogManager;
        focusHelper = dialogManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, restoreFocus sees null and treats focus control as off, so it clears the
        // list focus and returns false.
        focusHelper = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(AppResources.layout.scrollable_list_fragment, container, false);
        headerView = view.findViewById(AppResources.id.header);
        headerIcon = (ImageView) view.findViewById(AppResources.id.header_icon);
        headerIcon.setOnClickListener(this);
        anchorView = view.findViewById(AppResources.id.anchor_view);
        voiceButton = (ImageView) view.findViewById(AppResources.id.voice_button);
        contentContainer = (RelativeLayout) view.findViewById(AppResources.id.content);
        emptyTextView = (TextView) view.findViewById(AppResources.id.empty_view);
        listView = (MySpinScrollableRecyclerView) view.findViewById(AppResources.id.list);
        // A RecyclerView lays out no items without a layout manager, so this must be set before
        // items arrive.
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setEmptyView(emptyTextView);
        listView.setLoadingIndicator(view.findViewById(AppResources.id.loading_indicator));
        // List state changes come back through onListStateChanged, which makes the list focusable
        // only when it has items.
        listView.setStateListener(this);
        scrollBar = (ScrollBar) view.findViewById(AppResources.id.scrollBar);
        scrollBar.setMySpinScrollable(listView);
        // fastScroller and scrollBar point to the same ScrollBar, so code may use either field.
        fastScroller = scrollBar;
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding is handled here; when the screen is shown again, focus returns through
        // onRestoreFocus.
        if (hidden) {
            onFragmentHidden();
        }
    }

    /**
     * Called when another screen covers this one.
     */
    public void onFragmentHidden() {
        // The focus is saved while the list still holds it, before onDeactivate clears it.
        saveFocus();
        onDeactivate();
    }

    /**
     * Called when the screen stops taking input; the list gives up the focus.
     */
    public void onDeactivate() {
        listView.clearFocus();
    }

    @Override
    public String getFragmentTag() {
        // The simple class name makes every instance of one subclass share a tag.
        return getClass().getSimpleName();
    }

    /**
     * @return the name of the screen for the usage statistics.
     */
    public String getScreenName() {
        return getFragmentTag();
    }

    @Override
    protected boolean onRestoreFocus() {
        return restoreFocus();
    }

    /**
     * Places the focus again while the knob is used.
     *
     * @return true if the focus was placed
     */
    public boolean restoreFocus() {
        // Without a focusHelper, or with focus control off, this becomes updateFocus(false), which
        // clears the focus and returns false.
        return updateFocus(focusHelper != null && focusHelper.isFocusControlEnabled());
    }

    /**
     * Gives the list the focus (the saved item or else the first one) or takes it away.
     *
     * @return true if a list item took the focus
     */
    public boolean updateFocus(boolean hasFocus) {
        if (!hasFocus) {
            listView.clearFocus();
            return false;
        }
        // The saved item is tried first; the first child is used only when that restore fails.
        if (restoreFocus(true)) {
            return true;
        }
        // getChildAt(0) is the first view currently laid out, not adapter position 0, once the
        // list has scrolled. It returns false for an empty list.
        return listView.getChildCount() > 0 && listView.getChildAt(0).requestFocus();
    }

    /**
     * @return true if an item of the list has the focus.
     */
    public boolean isListFocused() {
        return listView.isItemFocused();
    }

    @Override
    public boolean onFocusAction(int action, boolean isPressed) {
        // isPressed is not used; every action is passed to onFocusKey together with the list focus
        // state.
        return onFocusKey(action, isListFocused());
    }

    /**
     * Handles the BACK key: its release (1, or 1011 when touch mode is left) asks to go back.
     *
     * @param forwardKey the action of the BACK key event
     * @param backward true if a list item has the focus
     * @return true if the key was consumed
     */
    public boolean onFocusKey(int forwardKey, boolean backward) {
        // Every other action returns false, so the caller can still handle it.
        if (forwardKey == 1 || forwardKey == 1011) {
            onBackRequested();
            return true;
        }
        return false;
    }

    /**
     * Called when the user goes back from this screen; closes it.
     */
    protected void onBackRequested() {
        onCloseRequested();
    }

    /**
     * Called when the user asks to close the screen; goes back to the previous screen.
     */
    protected void onCloseRequested() {
        // The fragment manager is null while the fragment is not attached, so closing then does
        // nothing. popBackStack runs asynchronously.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Enables or disables the header icon, which closes the screen.
     */
    public void setHeaderEnabled(boolean enabled) {
        headerIcon.setEnabled(enabled);
        // Making it unfocusable as well takes it out of knob navigation while disabled.
        headerIcon.setFocusable(enabled);
    }

    /**
     * Disables the voice search of the header.
     */
    public void disableSearch() {
        voiceButton.setEnabled(false);
    }

    /**
     * Enables the voice search of the header.
     */
    public void enableSearch() {
        voiceButton.setEnabled(true);
    }

    /**
     * The list calls this through setStateListener. Every state except FILLED turns focusability
     * off.
     */
    @Override
    public void onListStateChanged(ListState listState) {
        // An empty list cannot hold the focus.
        listView.setFocusable(listState == ListState.FILLED);
    }

    @Override
    public void onClick(View view) {
        // Only the header icon registers this listener in onCreateView. The check ignores any
        // other view a subclass might add.
        if (view == headerIcon) {
            onCloseRequested();
        }
    }
}
