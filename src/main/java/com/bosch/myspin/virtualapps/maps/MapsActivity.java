/*
 * Keeps the map fragment in one container and shows every other screen in an overlay container on
 * the back stack. Opening a screen replaces the overlay and switches the map into overlay mode;
 * closing pops one entry and switches it back, and both a back press and the released BACK key
 * close an overlay before leaving the activity. Focus returning to the list goes to the overlay
 * screen if one is shown, otherwise to the map.
 */
package com.bosch.myspin.virtualapps.maps;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.keyboardlib.BaseActivity;
import com.bosch.myspin.keyboardlib.BaseFragment;
import com.bosch.myspin.keyboardlib.MapFragment;

/**
 * The maps app on the car screen: the map, with the search and map type screens shown over it.
 * Started by the launcher and by "com.bosch.myspin.action.INITIATE_NAVIGATION" intents, whose
 * destination the map routes to.
 */
public class MapsActivity extends BaseActivity implements MapsAppActionCallback {

    private MapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up by tag so that a map fragment restored after the activity is recreated is
        // reused rather than added a second time.
        mapFragment = (MapFragment) fragmentManager.findFragmentByTag("MainFragment");
        if (mapFragment == null) {
            mapFragment = new MapFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.maps_container, mapFragment, mapFragment.getFragmentTag())
                    .commit();
        }
    }

    @Override
    public void openFragment(BaseFragment fragment) {
        // Replace keeps at most one overlay screen in the container, while the back stack entry
        // lets a pop bring back the previous one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.maps_overlay_container, fragment, fragment.getFragmentTag())
                .addToBackStack(fragment.getFragmentKey())
                .commit();
        mapFragment.setOverlayMode(true, false);
    }

    @Override
    public void closeFragment() {
        // Nothing happens without a back stack entry, so the map mode changes only when an overlay
        // is actually closed.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            mapFragment.setOverlayMode(false, true);
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            closeFragment();
        } else {
            // With no overlay shown, back falls through to the base activity's handling.
            super.onBackPressed();
        }
    }

    @Override
    protected void updateLayout() {
        // The map screen sizes its buttons itself when its view is created.
    }

    @Override
    protected void onOrientationChanged(boolean isLandscape) {
        // The map fills the screen in both orientations.
    }

    @Override
    protected View getContentView() {
        return findViewById(R.id.maps_root);
    }

    @Override
    public void onFocusEntered(boolean listHasFocus) {
        // The shown screen focuses its saved view, or its default one.
        BaseFragment shown = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.maps_overlay_container);
        if (listHasFocus) {
            (shown != null ? shown : mapFragment).restoreFocus(true);
        }
    }

    @Override
    public void onFocusLeft(boolean shouldStayAttachedToWindow) {
        // The screens save their focus themselves when paused.
    }

    @Override
    protected boolean onKeyPressed(int keyCode) {
        // A released BACK key closes the screen shown over the map.
        if (keyCode == 1 && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            closeFragment();
            return true;
        }
        return false;
    }
}
