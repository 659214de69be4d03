package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.virtualapps.maps.MapsAppActionCallback;

/**
 * Fragment for choosing the map type.
 */
public class MapsSettingsFragment extends BaseListFragment
        implements ItemClickListener {

    /**
     * The listener the chosen map type is forwarded to.
     */
    private SelectionListener settingsHandler;
    /**
     * Callback for map fragment dependencies.
     */
    private MapsAppActionCallback mapsCallback;

    private ModeListAdapter adapter;

    @Override
    public void onItemClicked(final Object entry) {
        // Entries are expected to be Integer map types; any other type fails the cast.
        applyMapType((Integer) entry);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mapType Parameter for the map type.
     * @return A new instance of fragment MapsSettingsFragment.
     */
    public static MapsSettingsFragment newInstance(Integer mapType) {
        // Without a map type no arguments are set, and onCreate falls back to 1.
        MapsSettingsFragment fragment = new MapsSettingsFragment();
        if (mapType != null) {
            Bundle args = new Bundle();
            args.putInt("MapType", mapType);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, an error is logged.
        if (context instanceof MapsAppActionCallback) {
            mapsCallback = (MapsAppActionCallback) context;
        } else {
            Log.e("MySpin:MapsSettings", context.toString()
                    + " must implement MapsAppActionCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mapType;
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getInt returns 0 if arguments exist but lack "MapType".
            mapType = arguments.getInt("MapType");
        } else {
            mapType = 1;
        }
        adapter = new ModeListAdapter(this, mapType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // set proper headline
        titleView
                .setText(getResources().getString(AppResources.StringIds.maps_settings_title));

        titleView.setTextColor(
                ContextCompat.getColor(getActivity(), AppResources.ColorIds.maps_text));
        headerExtraView.setVisibility(View.GONE);
        scrollBar.setThumbColor(ContextCompat.getColor(getActivity(), AppResources.ColorIds.maps_scroll_thumb));

        // set app colors:
        headerIcon.setImageResource(AppResources.DrawableIds.maps_header_icon);
        headerIcon.setBackgroundResource(AppResources.DrawableIds.maps_header_icon_background);

        // Up and down both point to the list itself, so key navigation cannot leave it vertically.
        listView.setNextFocusUpId(listView.getId());
        listView.setNextFocusDownId(listView.getId());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is attached again on every resume, not only on first creation.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the listener for when the user chose a setting.
     *
     * @param listener the listener to use
     */
    public void setSettingsHandler(final SelectionListener listener) {
        this.settingsHandler = listener;
    }

    /**
     * Sets the map's mode type.
     *
     * @param mapType the map type to use
     */
    public void applyMapType(final Integer mapType) {
        // The handler receives the type before the fragment closes; settingsHandler and
        // mapsCallback must both be set.
        settingsHandler.onIndexSelected(mapType);
        mapsCallback.closeFragment();
    }

    @Override
    public String getFragmentTag() {
        return "SettingsFragment";
    }

    @Override
    public boolean requestDefaultFocus() {
        return requestDefaultFocus(host.isFocusControlActive());
    }

    @Override
    public boolean requestDefaultFocus(final boolean forceDefaultFocus) {
        // With force, the list takes focus when the base class finds no default target. This
        // method always reports true, even when no view took focus.
        if (forceDefaultFocus) {
            if (!super.requestDefaultFocus(true)) {
                listView.requestFocus();
            }

        } else {
            super.requestDefaultFocus(false);
        }
        return true;
    }

    @Override
    protected void onCloseRequested() {
        mapsCallback.closeFragment();
    }

}
