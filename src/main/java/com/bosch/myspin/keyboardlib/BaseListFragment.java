/*
 * Builds a list screen from AppResources: the header icon closes the screen through
 * onCloseRequested, and the list is tied to its scroll bar. The host comes from BaseFragment's
 * dialogManager. When focus is restored on resume, the first visible row is focused, but only
 * while the host reports active focus control; otherwise the focus is left alone.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableRecyclerView;
import com.bosch.myspin.connectedcommon.scroll.ScrollBar;

/**
 * Car screen with a header (icon, title, extra view) above a list with a scroll bar. The header
 * icon closes the screen.
 */
public abstract class BaseListFragment extends BaseFragment implements View.OnClickListener {

    protected TextView titleView;
    protected View headerExtraView;
    protected ImageView headerIcon;
    protected MySpinScrollableRecyclerView listView;
    protected ScrollBar scrollBar;
    /** The hosting activity; null while detached. */
    protected BaseActivity host;

    /**
     * Called when the user asks to close the screen.
     */
    protected abstract void onCloseRequested();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read after super.onAttach, which sets dialogManager; null if the context is not a
        // BaseActivity.
        host = dialogManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.layout.list_fragment, container, false);
        titleView = (TextView) view.findViewById(AppResources.id.title);
        headerExtraView = view.findViewById(AppResources.id.header_extra);
        headerIcon = (ImageView) view.findViewById(AppResources.id.header_icon);
        // Any click on the icon closes the screen; unlike the contact list header, it has no
        // enabled switch.
        headerIcon.setOnClickListener(this);
        listView = (MySpinScrollableRecyclerView) view.findViewById(AppResources.id.list);
        // No adapter is set here; subclasses supply it.
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        scrollBar = (ScrollBar) view.findViewById(AppResources.id.scrollBar);
        scrollBar.setMySpinScrollable(listView);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view == headerIcon) {
            onCloseRequested();
        }
    }

    @Override
    protected boolean onRestoreFocus() {
        // Replaces the saved-view restore of BaseFragment: the list screen always goes to its
        // default target.
        return requestDefaultFocus();
    }

    /**
     * Places the focus on the default target while the knob is used.
     *
     * @return true if a view took the focus
     */
    public boolean requestDefaultFocus() {
        // While detached or outside focus control this passes false, so nothing is focused.
        return requestDefaultFocus(host != null && host.isFocusControlActive());
    }

    /**
     * Places the focus on the default target, the first list item.
     *
     * @param forceDefaultFocus false leaves the focus as it is
     * @return true if a view took the focus
     */
    public boolean requestDefaultFocus(boolean forceDefaultFocus) {
        // The first laid-out child is the first visible row; an empty list or false gives false.
        if (forceDefaultFocus && listView.getChildCount() > 0) {
            return listView.getChildAt(0).requestFocus();
        }
        return false;
    }
}
