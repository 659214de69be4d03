/*
 * Builds the header of the dialer and while-moving screens and maps lifecycle events onto focus
 * hooks: resume and being shown again place the focus, while pause and being hidden remember it.
 * Placing the focus runs shouldRequestFocus → requestInitialFocus → setFocusRequested →
 * BaseFragment.restoreFocus, and the host's focus mode decides whether the saved view is focused
 * or forgotten. By default the naming chain getFragmentTag → getScreenName → getListName →
 * getTitle makes the tag the title text. The host is copied from BaseFragment's dialogManager
 * after attaching.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Base of the dialer and the while-moving screens: a header (back button, title, search button)
 * above the content, which subclasses inflate into the ViewStub content_stub (or dialer_stub).
 */
public abstract class BaseContactsFragment extends BaseFragment implements View.OnClickListener {

    protected TextView titleView;
    /** The header, which subclasses add their buttons to. */
    protected RelativeLayout keypadLayout;
    /** The hosting activity, which follows the focus mode; null while detached. */
    protected BaseActivity inputModeDetector;

    private ImageView backButton;
    private ImageView searchButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read after super.onAttach, which sets dialogManager, so it is null for a host that is
        // not a BaseActivity.
        inputModeDetector = dialogManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        inputModeDetector = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_fragment, container, false);
        keypadLayout = (RelativeLayout) view.findViewById(R.id.header);
        titleView = (TextView) view.findViewById(R.id.title);
        backButton = (ImageView) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        searchButton = (ImageView) view.findViewById(R.id.header_search);
        // The back button shows by default; first screens call configureHeader(false) later.
        // shouldShowTitle runs inside onCreateView, so an override must not rely on state that is
        // set after the view exists.
        configureHeader(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so subclasses can fill the stubs and use titleView and
        // keypadLayout in onReady.
        onReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume calls onRestoreFocus only when the host allows it; this call places the
        // focus in every case.
        shouldRequestFocus();
    }

    @Override
    public void onPause() {
        // Saves before super.onPause, while the views still hold their focus.
        updateFocusedView();
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing through a transaction do not pause or resume the fragment, so focus
        // is saved and placed here as well.
        if (hidden) {
            onFragmentHidden();
        } else {
            onFragmentShown();
        }
    }

    /**
     * Shows the back button and the title (if {@link #shouldShowTitle()}).
     *
     * @param showBackButton false on the first screen of an app
     */
    protected void configureHeader(boolean showBackButton) {
        setBackButtonVisible(showBackButton);
        // Only the title visibility depends on the subclass; the search button stays as the layout
        // defines it until setSearchVisible is called.
        titleView.setVisibility(shouldShowTitle() ? View.VISIBLE : View.GONE);
    }

    protected void setBackButtonVisible(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setSearchVisible(boolean visible) {
        searchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * @return true if the header shows the title.
     */
    protected boolean shouldShowTitle() {
        return true;
    }

    /**
     * @return true if a swipe in the direction may leave the screen.
     */
    public boolean isSwipeEnabled(boolean isRightSwipe) {
        return true;
    }

    /**
     * Called when another screen covers this one.
     */
    protected void onFragmentHidden() {
        updateFocusedView();
    }

    /**
     * Called when this screen is shown again.
     */
    protected void onFragmentShown() {
        shouldRequestFocus();
    }

    /**
     * Places the focus while the knob is used.
     *
     * @return true if the focus was placed
     */
    protected boolean shouldRequestFocus() {
        return requestInitialFocus();
    }

    /**
     * Places the initial focus of the screen.
     *
     * @return true if the focus was placed
     */
    protected boolean requestInitialFocus() {
        // While detached or outside focus mode this passes false, and restoreFocus(false) forgets
        // the saved view instead of focusing it.
        return setFocusRequested(inputModeDetector != null && inputModeDetector.isFocusModeActive());
    }

    /**
     * Forgets the selected entry of the screen.
     */
    protected void onSelectionCleared() {
    }

    /**
     * Called when the search of the host was cleared.
     */
    protected void onSearchCleared() {
    }

    /**
     * Called when the knob moved the focus in the direction.
     *
     * @param consumed true if the move was already used
     * @return true if the move was consumed
     */
    public boolean onFocusMoved(int direction, boolean consumed) {
        // By default the flag passes through unchanged, so an unused move stays unconsumed.
        return consumed;
    }

    /**
     * Remembers the focused view of the screen.
     */
    protected void updateFocusedView() {
        saveFocus();
    }

    /**
     * Focuses the remembered view, or forgets it.
     *
     * @return true if the request was handled
     */
    public boolean setFocusRequested(boolean requested) {
        return restoreFocus(requested);
    }

    /**
     * Called once the view of the screen is created.
     */
    protected void onReady() {
    }

    /**
     * Called while a key of the head unit is held down.
     *
     * @return true if the repeat was consumed
     */
    public boolean onKeyRepeat(int keyCode, boolean keyTyped) {
        return false;
    }

    /**
     * @return the title of the screen.
     */
    public String getTitle() {
        // Before onCreateView this gives the class's simple name and afterwards the title text, so
        // the tag that getFragmentTag derives from it depends on when it is asked.
        return titleView != null ? titleView.getText().toString() : getClass().getSimpleName();
    }

    /**
     * @return the name of the list of the screen; the title unless a subclass names it.
     */
    public String getListName() {
        return getTitle();
    }

    /**
     * @return the name of the screen, also the name of its back stack entry.
     */
    public String getScreenName() {
        return getListName();
    }

    @Override
    public String getFragmentTag() {
        return getScreenName();
    }

    @Override
    protected boolean onRestoreFocus() {
        // Resuming with the host's permission takes the same path as being shown again.
        return shouldRequestFocus();
    }

    @Override
    public void onClick(View view) {
        // Only the back button has this listener; the search button gets none here.
        if (view == backButton && getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
