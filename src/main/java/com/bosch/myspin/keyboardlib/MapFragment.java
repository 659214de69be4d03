/*
 * Shows a map with follow, zoom, locate, map-type and search controls, and draws a route from the
 * device position to a destination that comes from a launch intent, a geocoded name, a search
 * screen or an address selection. The map is usable only after onMapLoadedListener stores it,
 * applies the saved map type and then either handles the navigation intent or centers on the
 * current position. Location updates fill currentLocation, and a route requested before any fix is
 * known waits in pendingLocation until onLocationChanged draws it. zoomLevel and
 * pendingCameraMoves are shared by the zoom controls and the camera callback, so that camera
 * changes caused by the buttons do not overwrite the tracked zoom. Focus links between the buttons
 * are rewired by updateZoomButtons and updateLocateButton whenever a zoom limit is reached or the
 * locate button appears or disappears, with left and right swapped in right-to-left layouts.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.LayoutDirection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.virtualapps.common.ui.PressableCheckableTintableImageView;
import com.bosch.myspin.virtualapps.maps.MapsAppActionCallback;
import com.bosch.myspin.virtualapps.maps.NavigationIntentHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Map fragment that shows the map and allows for certain interactions such as following.
 */
public class MapFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, FocusEventHandler,
        MapWrapper.OnMapDragListener, MapWrapper.OnCameraChangeListener, MapWrapper.OnLocationChangedListener,
        MapSymbolRegistry.OnMapLoadedListener, MapSymbolRegistry.OnUrlLoadedListener, SelectionListener,
        GeocoderCallback {
    /**
     * Button recorded by saveFocus and focused again by restoreFocus(true); restoreFocus(false)
     * forgets it.
     */
    protected View focusedView;
    /**
     * Set in onAttach only when the host context implements the callback, otherwise left null;
     * onClick uses it to open the search and map-type screens.
     */
    private MapsAppActionCallback mapCallback;
    private View infoPanel;
    private TextView destinationLabel;
    /**
     * View added to the layout in onCreateView; onResume, onPause and onDestroy forward the
     * lifecycle to it.
     */
    private MapSymbolRegistry mapView;
    /**
     * Null until onMapLoadedListener runs; setFollowing, onTouch and onItemSelected check for
     * null, while the other methods that use it expect it to be set.
     */
    private MapWrapper map;
    /**
     * Lookup for a free-text destination; an earlier task is cancelled before a new one starts,
     * and the progress dialog's cancel button cancels it as well.
     */
    private GeocoderAsyncTask geocodeTask;
    private ImageView locateButton;
    private ImageView mapTypeButton;
    private ImageView searchButton;
    private PressableCheckableTintableImageView followButton;
    private PressableCheckableTintableImageView zoomInButton;
    private PressableCheckableTintableImageView zoomOutButton;
    /**
     * Zoom tracked by the fragment, kept between 3 and 16 by zoomIn and zoomOut to match the
     * limits given to MapOptions in onCreateView.
     */
    private int zoomLevel = 15;
    /**
     * Map type read from ProfileStore in onCreate, applied once the map loads and replaced by
     * onIndexSelected.
     */
    private int mapType;
    /**
     * Most recent fix other than 0,0; null means no fix yet, which makes showRoute wait and
     * centerOnCurrentLocation zoom out instead of panning.
     */
    private Location currentLocation;
    /**
     * Destination that was asked for before any fix existed; onLocationChanged draws it once a fix
     * arrives, and showRoute clears it after drawing.
     */
    private Location pendingLocation;

    /**
     * If there are any pending camera position changes, this variable accumulates the number of pending
     * change callbacks that are expected to come.
     */
    private int pendingCameraMoves;
    /**
     * True between onPause and onResume; location updates still refresh currentLocation then, but
     * do not move the camera or draw a pending route.
     */
    private boolean paused;
    /**
     * Label of the route being prepared; onGeocodeResult ignores results while it is null, so
     * clearing it from the cancel button drops a late lookup result.
     */
    private String destinationName;

    /**
     * The dialog this fragment last created, kept so dismissDialog can hide it; each new dialog
     * overwrites the reference.
     */
    private FocusAwareDialog dialog;

    @Override
    public void onAttach(Context context) {
        // Without MapsAppActionCallback on the host only an error is logged, and the search and
        // map-type buttons have nothing to open screens with.
        super.onAttach(context);
        if (context instanceof MapsAppActionCallback) {
            mapCallback = (MapsAppActionCallback) context;
        } else {
            Log.e("MySpin:MapsMain", context.toString() + " must implement MapsAppActionCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before any view or map exists, and handed to the map in onMapLoadedListener.
        mapType = loadMapType();
    }

    /**
     * Inflates and sets up the main layout for the map fragment.
     */
    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View result = inflater.inflate(AppResources.layout.fragment_maps_main, container, false);

        // One size taken from DisplayUtils drives the info panel height, the label padding and the
        // follow and zoom button sizes.
        float buttonSize = DisplayUtils.getButtonSize();
        infoPanel = result.findViewById(AppResources.id.info_panel);
        infoPanel.getLayoutParams().height = (int) buttonSize;
        infoPanel.setAlpha(0.75f);
        destinationLabel = (TextView) result.findViewById(AppResources.id.destination_label);
        destinationLabel.setTextColor(ContextCompat.getColor(getActivity(), AppResources.color.destination_text));
        // Two button widths of padding on each side keep the label text clear of the buttons laid
        // out over the panel ends.
        destinationLabel.setPadding((int) (2 * buttonSize), 0, (int) (2 * buttonSize), 0);
        locateButton = (ImageView) result.findViewById(AppResources.id.locate_button);
        mapTypeButton = (ImageView) result.findViewById(AppResources.id.map_type_button);

        locateButton.setOnClickListener(this);
        mapTypeButton.setOnClickListener(this);

        // Zoom limits 3 and 16 here are the same bounds that zoomIn, zoomOut and updateZoomButtons
        // test; changing one side without the other lets the buttons and the map disagree.
        MapOptions mapOptions = new MapOptions();
        mapOptions.minZoom(3);
        mapOptions.maxZoom(16);
        mapOptions.zoomControlsEnabled(false);
        mapView = new MapSymbolRegistry(getActivity(), mapOptions);
        // The map view is kept out of the focus order so knob navigation moves only between the
        // buttons.
        mapView.setFocusableInTouchMode(false);
        mapView.setFocusable(false);

        RelativeLayout rlMapContainer = (RelativeLayout) result.findViewById(AppResources.id.map_container);
        rlMapContainer.addView(mapView);
        followButton = (PressableCheckableTintableImageView) result.findViewById(AppResources.id.follow_button);
        zoomInButton = (PressableCheckableTintableImageView) result.findViewById(AppResources.id.zoom_in_button);
        zoomOutButton = (PressableCheckableTintableImageView) result.findViewById(AppResources.id.zoom_out_button);

        // 191 of 255 gives the same 0.75 opacity as the info panel; setOverlayMode switches the
        // zoom buttons between this and 229.
        followButton.getBackground().setAlpha(191); // 0.75 * 255
        zoomInButton.getBackground().setAlpha(191); // 0.75 * 255
        zoomOutButton.getBackground().setAlpha(191); // 0.75 * 255

        followButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);

        // onTouch consumes every touch on these two buttons, so touch zooming runs through onTouch
        // and the zoom branches of onClick act only when the button holds focus.
        zoomInButton.setOnTouchListener(this);
        zoomOutButton.setOnTouchListener(this);

        RelativeLayout.LayoutParams followParam = (RelativeLayout.LayoutParams) followButton.getLayoutParams();
        followParam.height = (int) buttonSize;
        followParam.width = (int) buttonSize;
        followButton.setLayoutParams(followParam);

        LinearLayout.LayoutParams zoomInParam = (LinearLayout.LayoutParams) zoomInButton.getLayoutParams();
        zoomInParam.height = (int) buttonSize;
        zoomInParam.width = (int) buttonSize;
        zoomInButton.setLayoutParams(zoomInParam);

        LinearLayout.LayoutParams zoomOutParam = (LinearLayout.LayoutParams) zoomOutButton.getLayoutParams();
        zoomOutParam.height = (int) buttonSize;
        zoomOutParam.width = (int) buttonSize;
        zoomOutButton.setLayoutParams(zoomOutParam);

        searchButton = (ImageView) result.findViewById(AppResources.id.search_button);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(this);


        // The base focus links are set first, because updateZoomButtons and updateLocateButton
        // then overwrite some of them to match the current zoom limits and the hidden locate
        // button.
        setupFocusChain();

        updateZoomButtons();
        // The locate button starts as GONE and appears only once showRoute has drawn a route.
        updateLocateButton(false);

        return result;
    }

    /**
     * Performs configuration of focus chain for buttons.
     */
    private void setupFocusChain() {
        // Several links point a button at itself, so focus stops at the edge of the button group
        // instead of leaving it.
        mapTypeButton.setNextFocusForwardId(searchButton.getId());
        searchButton.setNextFocusForwardId(followButton.getId());
        searchButton.setNextFocusUpId(searchButton.getId());
        zoomInButton.setNextFocusUpId(searchButton.getId());

        // Right-to-left layouts mirror the horizontal links, so the same physical direction
        // reaches the same neighbour.
        if (getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL) {
            // RIGHT TO LEFT
            mapTypeButton.setNextFocusLeftId(searchButton.getId());
            searchButton.setNextFocusRightId(mapTypeButton.getId());
            searchButton.setNextFocusLeftId(searchButton.getId());
        } else {
            // LEFT TO RIGHT
            mapTypeButton.setNextFocusRightId(searchButton.getId());
            searchButton.setNextFocusLeftId(mapTypeButton.getId());
            searchButton.setNextFocusRightId(searchButton.getId());
        }

        // Up and down links back to the same button keep focus from moving past the top and bottom
        // controls.
        mapTypeButton.setNextFocusUpId(mapTypeButton.getId());
        zoomOutButton.setNextFocusDownId(zoomOutButton.getId());
        followButton.setNextFocusUpId(mapTypeButton.getId());
        followButton.setNextFocusDownId(followButton.getId());
        locateButton.setNextFocusUpId(locateButton.getId());
        locateButton.setNextFocusDownId(followButton.getId());

        // Horizontal links for the outer sides; the locate and mapType links set here are replaced
        // by updateLocateButton when the locate button is shown or hidden.
        if (getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL) {
            // RIGHT TO LEFT
            mapTypeButton.setNextFocusRightId(mapTypeButton.getId());
            zoomInButton.setNextFocusRightId(followButton.getId());
            zoomOutButton.setNextFocusRightId(followButton.getId());
            zoomInButton.setNextFocusLeftId(zoomInButton.getId());
            zoomOutButton.setNextFocusLeftId(zoomOutButton.getId());
            followButton.setNextFocusRightId(followButton.getId());
            locateButton.setNextFocusRightId(locateButton.getId());
            locateButton.setNextFocusLeftId(mapTypeButton.getId());
        } else {
            // LEFT TO RIGHT
            mapTypeButton.setNextFocusLeftId(mapTypeButton.getId());
            zoomInButton.setNextFocusLeftId(followButton.getId());
            zoomOutButton.setNextFocusLeftId(followButton.getId());
            zoomInButton.setNextFocusRightId(zoomInButton.getId());
            zoomOutButton.setNextFocusRightId(zoomOutButton.getId());
            followButton.setNextFocusLeftId(followButton.getId());
            locateButton.setNextFocusLeftId(locateButton.getId());
            locateButton.setNextFocusRightId(mapTypeButton.getId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause clears both listeners, so they are set again on every resume and map-loaded and
        // URL callbacks reach the fragment only while it is resumed.
        mapView.setOnMapLoadedListener(this);
        mapView.setOnUrlLoadedListener(this);
        mapView.onResume();
        // Reset last, so location updates arriving after this point move the camera again.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any open dialog is closed so none stays on screen while the fragment is paused.
        dismissDialog();
        mapView.setOnMapLoadedListener(null);
        mapView.setOnUrlLoadedListener(null);
        paused = true;
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        // mapView is null if onCreateView never ran.
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    public void setOverlayMode(boolean enabled, boolean wasDialogRestored) {
        // Read by handleFocusEvent, which then ignores focus events, and by updateLocateButton,
        // which then keeps the locate button hidden.
        this.overlayShown = enabled;
        if (enabled) {
            infoPanel.setAlpha(.9f);
            // Focus is saved before it is cleared, so restoreFocus can put it back when the
            // overlay closes after a restored dialog.
            saveFocus();
            if (mapTypeButton.isFocused()) {
                mapTypeButton.clearFocus();
            } else if (searchButton.isFocused()) {
                searchButton.clearFocus();
            } else if (locateButton.isFocused()) {
                locateButton.clearFocus();
            } else if (followButton.isFocused()) {
                followButton.clearFocus();
            } else if (zoomInButton.isFocused()) {
                zoomInButton.clearFocus();
            } else if (zoomOutButton.isFocused()) {
                zoomOutButton.clearFocus();
            }
            zoomInButton.setChecked(true);
            zoomOutButton.setChecked(true);
            zoomInButton.getBackground().setAlpha(229); // 0.9 * 255
            zoomOutButton.getBackground().setAlpha(229); // 0.9 * 255
            mapTypeButton.setVisibility(View.INVISIBLE);
            searchButton.setVisibility(View.INVISIBLE);
            // A GONE locate button is left GONE; the exit path restores only INVISIBLE, so a
            // locate button without a route is not revealed.
            if (locateButton.getVisibility() != View.GONE) {
                locateButton.setVisibility(View.INVISIBLE);
            }
            followButton.setVisibility(View.INVISIBLE);
            // The panel stays visible during the overlay only if a destination label is set.
            if (destinationLabel.getText().length() == 0) {
                infoPanel.setVisibility(View.GONE);
            }
        } else {
            infoPanel.setAlpha(0.75f);
            zoomInButton.setChecked(false);
            zoomOutButton.setChecked(false);
            zoomInButton.getBackground().setAlpha(191); // 0.75 * 255
            zoomOutButton.getBackground().setAlpha(191); // 0.75 * 255
            mapTypeButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.VISIBLE);
            if (locateButton.getVisibility() == View.INVISIBLE) {
                locateButton.setVisibility(View.VISIBLE);
            }
            infoPanel.setVisibility(View.VISIBLE);
            // Focus returns to the saved button only when a dialog was restored and dialogManager
            // allows it.
            if (wasDialogRestored && dialogManager.canRestoreFocus()) {
                restoreFocus(dialogManager.shouldRestoreFocus());
            }
            // Reapplies the zoom focus links and alphas that depend on the current zoomLevel.
            updateZoomButtons();
        }
    }

    @Override
    public void onMapLoadedListener() {
        // Everything that dereferences map relies on this callback having run first.
        map = mapView.getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
        // Starts at zoom 15, equal to the initial zoomLevel, so the buttons match the camera
        // before any camera callback.
        map.moveCamera(CameraUpdateFactory.zoomTo(15));
        map.setMyLocationEnabled(true);
        map.setOnMapDragListener(this);
        map.setOnCameraChangeListener(this);
        map.setMapType(mapType);
        map.setOnLocationChangedListener(this);

        // With no fix yet this only checks the follow button; the first fix then centers the
        // camera through onLocationChanged.
        setFollowing(true);
        // A navigation intent takes precedence; without one, centering zooms out to 4 while no fix
        // is known.
        if (!handleNavigationIntent()) {
            centerOnCurrentLocation();
        }
    }

    @Override
    public void onUrlLoaded(String url) {
        // Ignored when detached or when the URL is blank after trimming.
        if ((getActivity() != null) && !url.trim().contentEquals("")) {
            dismissDialog();
            // The format string receives the app name and the URL is appended after it.
            String urlMessage = String.format(getString(AppResources.string.url_loaded_format),
                    getString(AppResources.string.app_name)) + url;
            dialog = DialogFactory.newMessageDialog(getActivity(), AppResources.style.dialog)
                    .setMessage(urlMessage)
                    .setButton(0, getString(AppResources.string.button_ok),
                            new DialogFactory.OnButtonClickListener() {
                                @Override
                                public void onClick(FocusAwareDialog dialog, int buttonType) {
                                    dialogManager.hideDialog(dialog);
                                }
                            }, true)
                    .create();
            dialogManager.showDialog(dialog);
        }
    }

    /**
     * Returns true whenever the activity was started with the navigation action, even if no usable
     * destination was found, and false otherwise so the caller centers on the current position.
     */
    private boolean handleNavigationIntent() {
        if ((map == null) || (getActivity() == null)) {
            return false;
        }
        final Intent intent = getActivity().getIntent();
        if ((intent == null) || (intent.getAction() == null)
                || !intent.getAction().equals("com.bosch.myspin.action.INITIATE_NAVIGATION")) {
            return false;
        }

        // Either a ready location extra is drawn directly, or a free-text destination is geocoded
        // and answered in onGeocodeResult.
        if (intent.hasExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_LOCATION")) {
            Location destinationLocation = NavigationIntentHelper.getDestinationExtra(intent);
            // A location extra that yields null leaves the map unchanged.
            if (destinationLocation != null) {
                destinationName = NavigationIntentHelper.getDestinationNameExtra(intent);
                showRoute(destinationLocation, destinationName);
            }
        } else {
            destinationName = NavigationIntentHelper.getCustomDestinationExtra(intent);
            // An empty name starts no lookup.
            if (!destinationName.isEmpty()) {
                // Any earlier lookup is cancelled so only one result reaches onGeocodeResult.
                if (geocodeTask != null) {
                    geocodeTask.cancel(true);
                    geocodeTask = null;
                }

                geocodeTask = new GeocoderAsyncTask(getActivity(), this, destinationName);
                // Progress dialog; cancelling it also clears destinationName, so a result that
                // arrives later is ignored.
                dialog = DialogFactory.newCustomViewDialog(getActivity(), AppResources.style.dialog)
                        .setMessage(getString(AppResources.string.geocoding_in_progress) + "\n"
                                + getString(AppResources.string.geocoding_wait))
                        .setButton(0, getString(AppResources.string.button_cancel),
                                new DialogFactory.OnButtonClickListener() {
                                    @Override
                                    public void onClick(FocusAwareDialog dialog, int buttonType) {
                                        if (geocodeTask != null) {
                                            geocodeTask.cancel(true);
                                            geocodeTask = null;
                                        }
                                        destinationName = null;
                                        dialogManager.hideDialog(dialog);
                                    }
                                }, true)
                        .create();
                dialogManager.showDialog(dialog);
                // Started after the dialog is shown, so dismissDialog in onGeocodeResult finds the
                // dialog to close.
                geocodeTask.execute();
            }
        }

        return true;
    }

    /**
     * A listener that changes followed state when user drags the map.
     */
    @Override
    public void onMapDragStart() {
        // Dragging turns following off so later location updates stop pulling the camera back; the
        // check runs on the UI thread before the button is touched.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (followButton.isChecked()) {
                        setFollowing(false);
                    }
                }
            });
        }
    }

    @Override
    public void onMapDrag() {
        // do nothing
    }

    @Override
    public void onMapDragEnd() {
        // do nothing
    }

    @Override
    public void onCameraChange(final MapCameraPosition cameraPosition) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // keeps the zoom level of the buttons in sync with the map; camera changes caused by the zoom
                    // buttons are counted down first
                    if (pendingCameraMoves == 0) {
                        MapCameraPosition position = map.getCameraPosition();
                        if (position != null) {
                            zoomLevel = (int) position.getZoom();
                            updateZoomButtons();
                        }
                    } else {
                        pendingCameraMoves--;
                    }
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix at exactly 0,0 is treated as no fix and dropped.
        if ((location.getLatitude() == 0) && (location.getLongitude() == 0)) {
            return;
        }
        // Taken before currentLocation is overwritten, so the first valid fix centers the camera
        // even when following is off.
        boolean previouslyAvailable = currentLocation != null;
        currentLocation = location;
        // While paused the fix is stored but no camera or route work is done.
        if (paused) {
            return;
        }
        if (followButton.isChecked() || !previouslyAvailable) {
            centerOnCurrentLocation();
        }

        // The waiting dialog is closed and the parked route drawn; showRoute then clears
        // pendingLocation, so it is drawn once.
        if (pendingLocation != null) {
            dismissDialog();
            showRoute(pendingLocation, destinationName);
        }
    }

    /**
     * Called when the geocoder finishes looking up the name
     * and returns the results.
     *
     * @param results    geocoding results
     * @param resultCode result code
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onGeocodeResult(List<Address> results, int resultCode) {
        // The progress dialog from handleNavigationIntent is closed first, whatever the outcome.
        dismissDialog();
        // A route is drawn only when attached, with at least one result, result code 0 and a
        // destination name that was not cleared by cancelling.
        if ((getActivity() != null) && (results != null) && !results.isEmpty()
                && (resultCode == 0)
                && (destinationName != null)) {
            setFollowing(false);
            // One result is drawn at once; several are offered in a list and drawn when the user
            // picks one.
            if (results.size() == 1) {
                showRoute(toLocation(results.get(0)), destinationName);
            } else {
                AddressListAdapter adapter = new AddressListAdapter(
                        new ItemClickListener<Address>() {
                            @Override
                            public void onItemClicked(Address address) {
                                dialogManager.hideDialog(dialog);
                                showRoute(toLocation(address), destinationName);
                            }
                        }, true);
                // The results are copied into a new list before being handed to the adapter.
                adapter.setItems(new ArrayList<>(results));
                dialog = DialogFactory.newListDialog(getActivity(), AppResources.style.dialog)
                        .setAdapter(adapter)
                        .setHeaderColor(ContextCompat.getColor(getActivity(), AppResources.color.list_header))
                        .setTitle(getString(AppResources.string.select_address))
                        .setButton(0, getString(AppResources.string.button_cancel),
                                new DialogFactory.OnButtonClickListener() {
                                    @Override
                                    public void onClick(FocusAwareDialog dialog, int buttonType) {
                                        dialogManager.hideDialog(dialog);
                                    }
                                }, false)
                        .create();
                dialogManager.showDialog(dialog);
            }

        } else if (resultCode != 2) {
            showErrorDialog(resultCode);
        }
    }

    /**
     * Creates Location object from Address.
     *
     * @param address address to be converted.
     * @return object that holds location
     */
    private Location toLocation(Address address) {
        // The provider string is the class's simple name; only latitude and longitude are copied
        // from the address.
        Location location = new Location(getClass().getSimpleName());
        location.setLatitude(address.getLatitude());
        location.setLongitude(address.getLongitude());
        return location;
    }

    /**
     * If location of both origin and destination is available this method
     * will show a route on the map between them and display label with
     * destination. If only destination is available the route is pending
     * until location is found
     *
     * @param location  destination location
     * @param destination  destination label displayed on screen
     */
    @SuppressWarnings("deprecation")
    private void showRoute(Location location, String destination) {
        // With no origin yet the destination is parked and a waiting dialog shown; its cancel
        // button only hides the dialog, so pendingLocation stays and the route is still drawn when
        // a fix arrives.
        if (currentLocation == null) {
            pendingLocation = location;
            destinationName = destination;
            if (getActivity() != null) {
                dismissDialog();
                dialog = DialogFactory.newMessageDialog(getActivity(), AppResources.style.dialog)
                        .setMessage(getString(AppResources.string.waiting_for_location))
                        .setButton(0,
                                getString(AppResources.string.button_cancel), new DialogFactory.OnButtonClickListener() {
                                    @Override
                                    public void onClick(FocusAwareDialog dialog, int buttonType) {
                                        dialogManager.hideDialog(dialog);
                                    }
                                }, true)
                        .create();
                dialogManager.showDialog(dialog);
            }
        } else {
            // Following is turned off first so location updates do not recenter the camera while
            // the route is being shown.
            setFollowing(false);
            destinationLabel.setText(destination);
            infoPanel.setVisibility(View.VISIBLE);
            // Shows the locate button and links it into the focus order, unless an overlay is
            // shown.
            updateLocateButton(true);
            map.addRoute(new MapLatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                    new MapLatLng(location.getLatitude(), location.getLongitude()));
            // This zoom does not touch pendingCameraMoves or zoomLevel; when pendingCameraMoves is
            // 0 the resulting camera callback reads the zoom back from the map.
            map.moveCamera(CameraUpdateFactory.zoomTo(15));
            // Both are cleared so a later location update does not draw the same route again.
            pendingLocation = null;
            destinationName = null;
            // After 5000 ms following is turned back on, which recenters on the current position
            // at zoom 15.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setFollowing(true);
                }
            }, 5000);
        }
    }

    @Override
    public void onAddressSelected(Address info) {
        // The previous route and label are removed before the selected address is drawn.
        clearRoute();
        if (getActivity() != null) {
            // The label is built from the address by NavigationIntentHelper and stored before
            // showRoute reads it.
            destinationName = NavigationIntentHelper.getAddressString(getActivity(), info, true);
            showRoute(toLocation(info), destinationName);
        }
    }

    /**
     * Requests to show error dialog.
     *
     * @param geocoderResult error code
     */
    @SuppressWarnings("deprecation")
    private void showErrorDialog(int geocoderResult) {
        if (getActivity() == null) {
            return;
        }
        String errorMessage;
        // Code 3 gets its own message; every other code gets the generic failure text.
        switch (geocoderResult) {
            case 3:
                errorMessage = getString(AppResources.string.no_location_for_address);
                break;
            default:
                errorMessage = getString(AppResources.string.geocoding_failed);
                break;
        }
        if (getActivity() != null) {
            dialog = DialogFactory.newMessageDialog(getActivity(), AppResources.style.dialog)
                    .setMessage(errorMessage)
                    .setButton(0, getString(AppResources.string.button_ok),
                            new DialogFactory.OnButtonClickListener() {
                                @Override
                                public void onClick(FocusAwareDialog dialog, int buttonType) {
                                    dialogManager.hideDialog(dialog);
                                }
                            }, true)
                    .create();
            dialogManager.showDialog(dialog);
        }
    }

    /**
     * Centers map camera on the position specified by currentLocation.
     */
    private void centerOnCurrentLocation() {
        // With a fix the camera only pans and keeps its zoom; without one it zooms out to 4 and
        // removes any route, so map must already be set.
        if (currentLocation != null) {
            MapLatLng cameraLatLng = new MapLatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLng(cameraLatLng));
        } else {
            map.moveCamera(CameraUpdateFactory.zoomTo(4));
            clearRoute();
        }
    }

    /**
     * Configures follow map flag. Map will either automatically center on user position or allow for movement.
     */
    private void setFollowing(boolean shouldFollow) {
        // Without a map the request is logged and the follow button keeps its state.
        if (map == null) {
            Log.e("MySpin:MapsMain", "MySpinMap is null");
            return;
        }
        // Turning following on with a fix recenters and resets zoom to 15; without a fix only the
        // button is checked, and the next fix centers through onLocationChanged.
        if (shouldFollow && (currentLocation != null)) {
            centerOnCurrentLocation();

            map.moveCamera(CameraUpdateFactory.zoomTo(15));
            zoomLevel = 15;
            updateZoomButtons();
        }
        followButton.setChecked(shouldFollow);
    }

    /**
     * The click listener for buttons.
     */
    @Override
    public void onClick(View button) {
        // Locate removes the route and returns to the current position at zoom 15, hiding the
        // locate button again.
        if (button == locateButton) {
            clearRoute();
            centerOnCurrentLocation();
            map.moveCamera(CameraUpdateFactory.zoomTo(15));
            zoomLevel = 15;
            updateZoomButtons();
            return;
        }

        if (button == searchButton) {
            // The search screen gets this fragment as its provider, so its queries arrive in
            // onItemSelected.
            MapsSearchFragment mapsSearchFragment = new MapsSearchFragment();
            mapsSearchFragment.setSearchProvider(this);
            mapCallback.openFragment(mapsSearchFragment);
            return;
        }

        if (button == mapTypeButton) {
            // The settings screen starts from the current type and reports a choice back through
            // onIndexSelected.
            final MapsSettingsFragment mapsSettingsFragment = MapsSettingsFragment.newInstance(mapType);
            mapsSettingsFragment.setSettingsHandler(this);
            mapCallback.openFragment(mapsSettingsFragment);
            return;
        }

        if (button == followButton) {
            // toggle followButton mode
            setFollowing(!followButton.isChecked());
            return;
        }

        // Zoom clicks count only when the button holds focus, since touch zooming is done in
        // onTouch.
        if ((button == zoomInButton) && zoomInButton.isFocused()) {
            zoomIn();
            return;
        }

        if ((button == zoomOutButton) && zoomOutButton.isFocused()) {
            zoomOut();
            return;
        }

    }

    /**
     * Touch listener for zoom buttons.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Work is posted to the UI thread and zooms only on ACTION_UP; the event is consumed even
        // when the fragment is detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (map == null) {
                        return;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (view == zoomInButton) {
                            zoomIn();
                        } else if (view == zoomOutButton) {
                            zoomOut();
                        }
                    }
                }
            });
        }
        // event was handled
        return true;
    }

    private void zoomIn() {
        // Upper bound 16; pendingCameraMoves is raised before the camera moves, so the resulting
        // camera callback is counted down instead of overwriting zoomLevel. From 15: zoomLevel 16,
        // count 1; a second press is blocked at 16 and the count stays 1 until the callback
        // arrives.
        if (zoomLevel < 16) {
            zoomLevel++;
            pendingCameraMoves++;
            map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }
        // Called even at the limit, so the focus links and alphas are refreshed either way.
        updateZoomButtons();
    }

    private void zoomOut() {
        // Lower bound 3; from 4 one press gives 3, after which updateZoomButtons dims the zoom-out
        // button to 0.2.
        if (zoomLevel > 3) {
            zoomLevel--;
            pendingCameraMoves++;
            map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }
        updateZoomButtons();
    }

    /**
     * Set by setOverlayMode; while true the locate button stays hidden and handleFocusEvent
     * ignores events.
     */
    private boolean overlayShown;

    private void updateLocateButton(boolean show) {

        boolean isRightToLeft =(getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL);

        // Showing links locate into the focus order: forward to mapType, up from follow and from
        // mapType's outer side; hiding points those links back at their own buttons.
        if (show && !overlayShown) {
            locateButton.setVisibility(View.VISIBLE);
            locateButton.setNextFocusForwardId(mapTypeButton.getId());
            followButton.setNextFocusUpId(locateButton.getId());
            if(isRightToLeft){
               mapTypeButton.setNextFocusRightId(locateButton.getId());
            } else {
                mapTypeButton.setNextFocusLeftId(locateButton.getId());
            }
        } else {
            // Focus is moved to search before locate becomes GONE, so focus does not stay on a
            // hidden view.
            if (locateButton.isFocused()) {
                searchButton.requestFocus();
            }
            locateButton.setVisibility(View.GONE);
            // -1 is View.NO_ID, which removes the forward link.
            locateButton.setNextFocusForwardId(-1);
            followButton.setNextFocusUpId(followButton.getId());
            if(isRightToLeft){
               mapTypeButton.setNextFocusRightId(mapTypeButton.getId());
            } else {
                mapTypeButton.setNextFocusLeftId(mapTypeButton.getId());
            }
        }
    }

    private void updateZoomButtons() {
        // Three cases from the bounds, e.g. zoomLevel 10 enables both, 3 enables only zoom in, and
        // 16 falls to the last branch with only zoom out.
        boolean enableZoomIn = zoomLevel < 16;
        boolean enableZoomOut = zoomLevel > 3;
        boolean isRightToLeft = (getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL);

        if (enableZoomIn && enableZoomOut) {
            followButton.setNextFocusForwardId(zoomInButton.getId());
            zoomInButton.setNextFocusForwardId(zoomOutButton.getId());
            mapTypeButton.setNextFocusDownId(zoomInButton.getId());
            zoomInButton.setNextFocusDownId(zoomOutButton.getId());
            zoomOutButton.setNextFocusUpId(zoomInButton.getId());
            searchButton.setNextFocusDownId(zoomInButton.getId());
            if(isRightToLeft){
               followButton.setNextFocusLeftId(zoomInButton.getId());
            } else {
               followButton.setNextFocusRightId(zoomInButton.getId());
            }
            // A dimmed button is still clickable; the bounds in zoomIn and zoomOut make the press
            // do nothing.
            zoomInButton.setAlpha(1f);
            zoomOutButton.setAlpha(1f);
        } else if (enableZoomIn) {
            followButton.setNextFocusForwardId(zoomInButton.getId());
            zoomInButton.setNextFocusForwardId(-1);
            mapTypeButton.setNextFocusDownId(zoomInButton.getId());
            zoomInButton.setNextFocusDownId(zoomInButton.getId());
            searchButton.setNextFocusDownId(zoomInButton.getId());
            // Focus leaves the zoom-out button when it becomes unusable at the lower limit.
            if (zoomOutButton.isFocused()) {
                zoomInButton.requestFocus();
            }
            zoomInButton.setAlpha(1f);
            zoomOutButton.setAlpha(.2f);
        } else {
            zoomInButton.setNextFocusForwardId(-1);
            followButton.setNextFocusForwardId(zoomOutButton.getId());
            mapTypeButton.setNextFocusDownId(zoomOutButton.getId());
            searchButton.setNextFocusDownId(zoomOutButton.getId());
            zoomOutButton.setNextFocusUpId(searchButton.getId());
            if(isRightToLeft){
                followButton.setNextFocusLeftId(zoomOutButton.getId());
            } else{
                followButton.setNextFocusRightId(zoomOutButton.getId());
            }
            // Focus leaves the zoom-in button when it becomes unusable at the upper limit.
            if (zoomInButton.isFocused()) {
                zoomOutButton.requestFocus();
            }
            zoomInButton.setAlpha(.2f);
            zoomOutButton.setAlpha(1f);
        }
    }

    /**
     * Dismiss current dialog.
     */
    private void dismissDialog() {
        // A dialog that is no longer showing is not hidden again and its reference is kept.
        if ((dialog != null) && dialog.isShowing()) {
            dialogManager.hideDialog(dialog);
            dialog = null;
        }
    }

    // remove route, clear the destination label and hide the locate button
    private void clearRoute() {
        // Needs a loaded map; also hides the locate button through updateLocateButton(false).
        map.removeRoute();
        destinationLabel.setText("");
        updateLocateButton(false);
    }

    @Override
    public boolean onItemSelected(final MapWrapper.PlaceSearchResults searchResultListener, String searchQuery) {
        // Returns false while there is no fix or no map, so no search runs; otherwise results go
        // to the given listener, searched around the current position with 40000 passed as the
        // radius argument.
        if ((currentLocation == null) || (map == null)) {
            return false;
        }

        map.setOnSearchForPlacesFinished(searchResultListener);
        map.searchForLocation(searchQuery,
                new MapLatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                40000);
        return true;
    }

    /**
     * Get the stored map type
     * @return the stored map type
     */
    private int loadMapType() {
        // Stored through ProfileStore, so the chosen map type carries over to later instances of
        // this fragment.
        return ProfileStore.getInstance(getActivity()).getMapType();
    }

    /**
     * Store the map type
     * @param type The map type that should be saved
     */
    private void saveMapType(int type) {
        ProfileStore.getInstance(getActivity()).setMapType(type);
    }

    @Override
    public void onIndexSelected(int mapMode) {
        // Applied to the map and saved at once; map must already be loaded.
        mapType = mapMode;
        map.setMapType(mapType);
        saveMapType(mapType);
    }

    @Override
    protected boolean onRestoreFocus() {
        return restoreFocus(dialogManager.shouldRestoreFocus());
    }

    @Override
    protected void saveFocus() {
        // locate counts only while visible; if no listed button is focused, focusedView keeps its
        // earlier value.
        if (locateButton.getVisibility() == View.VISIBLE && locateButton.isFocused()) {
            focusedView = locateButton;
        } else if (mapTypeButton.isFocused()) {
            focusedView = mapTypeButton;
        } else if (searchButton.isFocused()) {
            focusedView = searchButton;
        } else if (followButton.isFocused()) {
            focusedView = followButton;
        } else if (zoomInButton.isFocused()) {
            focusedView = zoomInButton;
        } else if (zoomOutButton.isFocused()) {
            focusedView = zoomOutButton;
        }
    }

    @Override
    public boolean restoreFocus(boolean isExiting) {
        // true refocuses the saved button, or search when none was saved; false forgets the saved
        // button. Both paths report success.
        if (isExiting) {
            if (focusedView != null) {
                focusedView.requestFocus();
            } else {
                // no saved view, fall back to the search button
                searchButton.requestFocus();
            }
        } else {
            focusedView = null;
        }
        return true;
    }

    @Override
    public boolean onFocusAction(int action, boolean isPressed) {
        // On ACTION_UP or action 1011 while follow or a zoom button holds focus, focus jumps to
        // search and the action is consumed.
        if ((followButton.isFocused() || zoomInButton.isFocused() || zoomOutButton.isFocused())
                && (action == MotionEvent.ACTION_UP || action == 1011)) {
            searchButton.requestFocus();
            return true;
        }
        return false;
    }

    @Override
    public boolean handleFocusEvent(MySpinFocusControlEvent focusControlEvent) {
        // While a screen is shown over the map, the knob moves the focus in that screen.
        if (overlayShown) {
            return false;
        }

        int keyCode = focusControlEvent.getKeyCode();
        // A press only shows the pressed state; the zoom happens on release, so one press and
        // release gives one step.
        if (focusControlEvent.getAction() == MotionEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Up, right, 1000 and 1002 belong to zoom in; down, left, 1001 and 1003 belong to
                // zoom out.
                case 1000:
                case 1002:
                    zoomInButton.setPressed(true);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case 1001:
                case 1003:
                    zoomOutButton.setPressed(true);
                    break;
                default:
                    break;
            }
        } else if (focusControlEvent.getAction() == MotionEvent.ACTION_UP ||
                focusControlEvent.getAction() == 1011) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case 1000:
                case 1002:
                    zoomInButton.setPressed(false);
                    zoomIn();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case 1001:
                case 1003:
                    zoomOutButton.setPressed(false);
                    zoomOut();
                    break;
                default:
                    break;
            }
        }
        // Every focus event on the map screen is consumed here, including keys that are not listed.
        return true;
    }

    @Override
    public String getFragmentTag() {
        return "MainFragment";
    }

}
