/*
 * Shows a map on which the user marks where a vehicle is parked, keeps that spot in AppSettings,
 * and shows its address, notes, photo, distance and a navigation action. Device positions come
 * from a GoogleApiClient with fused location updates into onConnected and onLocationChanged, which
 * keep lastLocation current and move the camera. Map taps and the center button go through
 * onPositionChanged to updateVehicleLocation, setVehicleLocation and storeVehicleLocation, while
 * updateMarker keeps the marker in step. A non-null address marks a stored vehicle;
 * cameraMovePending defers recentring to the next location update, and dialog holds the current
 * permission or GPS prompt. onAttach must run first for manager, onCreateView for the views, and
 * onResume loads the stored vehicle, builds and connects the client and registers the
 * provider-change receiver that onPause removes.
 */
package com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.MainPageHeaderView;
import com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder.notification.VehicleNotifier;
import com.bosch.myspin.keyboardlib.MenuItem;
import com.bosch.myspin.keyboardlib.MenuUpdateNotifier;
import com.bosch.myspin.keyboardlib.MySpinDialog;
import com.bosch.myspin.serversdk.SdkInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;

/**
 * Fragment with the VehicleFinder content.
 */
public class VehicleFinderFragment extends LauncherBaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener, MenuItem,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnMapClickListener, OnMapReadyCallback {


    /**
     * Null until onMapReady runs; the location callbacks return early or skip map work while it is
     * null.
     */
    private GoogleMap map;

    private VehicleFinderInfoView infoView;
    private TextView navigateButton;
    private MapView mapView;


    /**
     * Created lazily by buildApiClient once permission and GPS are both available, and set back to
     * null by disconnectApiClient; locationReceiver and onResume test it for null to decide
     * whether to build a new one.
     */
    private GoogleApiClient googleApiClient;

    private LocationRequest locationRequest;

    /**
     * Latest device position; updateVehicleLocation refuses to store a vehicle position while this
     * is null, and moveCameraToVehicle defers its move in that case.
     */
    private Location lastLocation;
    /**
     * Stored vehicle position; setVehicleLocation replaces this object with the caller's Location
     * instance instead of copying coordinates into it.
     */
    private Location vehicleLocation = new Location("vehicleLocation");
    /**
     * Its null state is the fragment's marker for "no vehicle stored"; refreshInfoView,
     * onPositionChanged, onMapReady, onConnected and onLocationChanged all branch on it.
     */
    private String address;
    private AppSettings manager;
    private Marker marker;
    /**
     * A single field is shared by the permission dialog and the GPS dialog, so creating one
     * replaces the reference to the other; onResume only prompts for GPS while this is null.
     */
    private MySpinDialog dialog;
    /**
     * Set when the camera should recentre on the vehicle at the next location update;
     * onLocationChanged consumes and clears it, but only while a vehicle is stored and a client
     * exists.
     */
    private boolean cameraMovePending;

    /**
     * Helper method to determine if the GPS sensor is enabled.
     *
     * @return true if GPS is enabled, false otherwise
     */
    private boolean isGpsEnabled() {
        final FragmentActivity context = getActivity();

        if (null == context) {
            return false;
        }
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Helper method that ensures that the application has location permission.
     *
     * @return true if permission to access the location is granted, false otherwise (a dialog to inform the user is shown in that case)
     */
    private boolean ensureLocationPermission() {
        final FragmentActivity activity = getActivity();

        final boolean permissionGranted = null != activity && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // The return value reports the state now; the dialog's buttons act later. Cancel also
        // leaves the page through navigateBack, because the page cannot work without the
        // permission.
        if (!permissionGranted) {
            dialog = new MySpinDialog(getActivity(), true,
                                      ResourceIds.StringRes.location_permission_title,
                                      ResourceIds.StringRes.location_permission_message,
                                      ResourceIds.StringRes.open_settings,
                                      ResourceIds.StringRes.cancel);
            final OnClickListener okListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (null != dialog) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    final Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI for this app opens its own details page, where the permission
                    // can be granted.
                    final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            };
            final OnClickListener cancelListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (null != dialog) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    navigationHost.navigateBack();
                }
            };
            dialog.setButtonListeners(okListener, cancelListener);
            // Not cancelable, so the dialog can only be closed through one of its two buttons.
            dialog.setCancelable(false);
        }

        return permissionGranted;
    }

    /**
     * Helper method that ensures that the GPS sensor is enabled.
     *
     * @return true if GPS is enabled, false otherwise (a dialog to inform the user is shown in that case)
     */
    private boolean ensureGpsEnabled() {
        boolean isGpsEnabled = isGpsEnabled();
        // Unlike the permission dialog, cancelling here only dismisses the dialog and keeps the
        // user on the page.
        if (!isGpsEnabled) {
            dialog = new MySpinDialog(getActivity(), true,
                                      ResourceIds.StringRes.gps_disabled_title,
                                      ResourceIds.StringRes.gps_disabled_message,
                                      ResourceIds.StringRes.open_settings,
                                      ResourceIds.StringRes.cancel);
            final OnClickListener okListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (null != dialog) {
                        dialog.dismiss();
                    }

                    final Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            };
            final OnClickListener cancelListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (null != dialog) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            };
            dialog.setButtonListeners(okListener, cancelListener);
            dialog.setCancelable(false);
        }
        return isGpsEnabled;
    }

    /**
     * Helper method that ensures that the location sensor is available (requests location permission and GPS sensor).
     *
     * @return true if the location sensor is acessable, false otherwise (dialogs to inform the user are shown in that case)
     */
    private boolean ensureLocationReady() {
        final boolean isLocationPermissionGranted = ensureLocationPermission();
        // Short-circuiting means GPS is checked, and its dialog shown, only after permission is
        // granted, so one call opens at most one dialog.
        final boolean isLocationActive = isLocationPermissionGranted && ensureGpsEnabled();
        return isLocationPermissionGranted && isLocationActive;
    }

    /**
     * Reacts to location provider changes while the fragment is resumed. Any open prompt is
     * dismissed first because it may no longer apply. If permission and GPS now hold and no client
     * exists, one is built and connected. If a client exists and either condition is lost, it is
     * torn down; for example, turning GPS off while connected takes the second branch.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (null != dialog) {
                dialog.dismiss();
                dialog = null;
            }

            final boolean permissionsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (permissionsGranted && isGpsEnabled() && googleApiClient == null) {
                buildApiClient(context);
                googleApiClient.connect();
            } else if (googleApiClient != null && !(permissionsGranted && isGpsEnabled())) {
                disconnectApiClient();
            }
        }
    };


    /**
     * Shared by setupInfoViewListeners, onResume and onRequestPermissionsResult. Camera permission
     * is checked again at click time, and the result for request code 48879 is handled in
     * onActivityResult.
     */
    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final FragmentActivity activity = getActivity();
            //Call CameraIntent button isn't clickable without the Checked Camera Permission
            if (null == activity || PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)) {
                return;
            }
            startActivityForResult(LocationFormatter.createTakePictureIntent(activity), 48879);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(ResourceIds.LayoutRes.fragment_vehicle_finder, container, false);
        final MainPageHeaderView headerView = (MainPageHeaderView) fragmentView.findViewById(ResourceIds.IdRes.header_view);
        headerView.setNavigationHost(navigationHost);

        infoView = (VehicleFinderInfoView) fragmentView.findViewById(ResourceIds.IdRes.info_view);
        infoView.setMapTouchListener(this);

        navigateButton = (TextView) fragmentView.findViewById(ResourceIds.IdRes.navigate_button);
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startNavigation();
            }
        });

        final View centerButton = fragmentView.findViewById(ResourceIds.IdRes.set_position_button);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Re-marks the vehicle at the current device position and goes through the same
                // confirmation path as a map tap; nothing happens before the first fix.
                if (null != lastLocation) {
                    onPositionChanged(lastLocation);
                }
            }
        });

        mapView = (MapView) fragmentView.findViewById(ResourceIds.IdRes.map_view);
        // Must run after infoView and navigateButton are found, because refreshInfoView uses both.
        restoreFromBundle(savedInstanceState);
        setupInfoViewListeners();
        // MapView needs the host's lifecycle calls forwarded; onCreate has to come before
        // getMapAsync, which later delivers onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return fragmentView;
    }

    /**
     * Register listeners to all the clickable elements of the information view.
     */
    private void setupInfoViewListeners() {
        infoView.setConnectedClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Direction 1 means downward: the first click scrolls the panel fully down, and
                // only a click when it is already at the bottom opens the photo.
                if (infoView.canScrollVertically(1)) {
                    infoView.smoothScrollTo(0, infoView.getHeight());
                } else {
                    openPhoto();
                }
            }
        });

        infoView.setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openNotes();
            }
        });

        infoView.setButtonClickListener(cameraClickListener);
    }


    /**
     * Build an api client to access the GoogleApis with the needed {@link com.google.android.gms.common.api.Api}s.
     * @param context The context with the needed permissions
     */
    private synchronized void buildApiClient(final Context context) {
        // The client reports back to this fragment through onConnected, onConnectionSuspended and
        // onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API)
                .build();
        // Creating the request together with the client means startLocationUpdates always has a
        // request whenever a client exists.
        createLocationRequest();
    }

    /**
     * Disconnect the {@link #googleApiClient}.
     */
    private synchronized void disconnectApiClient() {
        // stopLocationUpdates acts only while googleApiClient.isConnected() holds, so it must run before the
        // client is released.
        stopLocationUpdates();
        googleApiClient.disconnect();
        // Clearing the field lets locationReceiver or onResume build a fresh client later.
        googleApiClient = null;
    }

    /**
     * Creates a new location request.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Intervals are in milliseconds: updates are wanted about every 100 ms and accepted as
        // often as every 50 ms.
        locationRequest.setInterval(100L);
        locationRequest.setFastestInterval(50L);
        locationRequest.setPriority(100);
    }

    /**
     * Restore any state from the given {@link Bundle}, e.g. after a configuration change.
     *
     * @param savedInstanceState The instance state with repelaced state variables
     */
    private void restoreFromBundle(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The latitude key gates the restore; a bundle without an address yields null, which
            // refreshInfoView treats as no vehicle.
            if (savedInstanceState.keySet().contains("com.bosch.myspin.LOCATION_LAT_KEY")) {
                address = savedInstanceState.getString("com.bosch.myspin.ADDRESS_KEY");
                // Coordinates were saved as float, so they come back with only about seven
                // significant digits; at latitude 48 the float step is about 0.000004 degrees,
                // roughly half a metre.
                vehicleLocation.setLatitude(savedInstanceState.getFloat("com.bosch.myspin.LOCATION_LAT_KEY"));
                vehicleLocation.setLongitude(savedInstanceState.getFloat("com.bosch.myspin.LOCATION_LON_KEY"));
                vehicleLocation.setTime(savedInstanceState.getLong("com.bosch.myspin.TIME_KEY"));
            }
            // Runs for any non-null bundle, even one without the vehicle keys.
            refreshInfoView();
        }
    }

    /**
     * Disable the navigation button.
     */
    private void disableNavigation() {
        navigateButton.setEnabled(false);
        TypedValue value = new TypedValue();
        // The alpha is read from a dimension resource as a raw float; passing true resolves
        // resource references first.
        getResources().getValue(ResourceIds.DimenRes.disabled_alpha, value, true);
        float disabledAlpha = value.getFloat();
        navigateButton.setAlpha(disabledAlpha);
        // only enable this function if there is a location, i.e. a route
    }

    /**
     * Set the stored location to the {@link VehicleFinderInfoView} and onto the map.
     */
    private void showStoredLocation() {
        // Re-enables and fully shows the navigation button that disableNavigation dimmed.
        navigateButton.setEnabled(true);
        navigateButton.setAlpha(1.0f);
        infoView.setLocation(getString(ResourceIds.StringRes.vehicle_finder_title), vehicleLocation);
        infoView.setAddress(address);
        infoView.showNotes(manager.getVehicleNotes());
        infoView.updateDistance(lastLocation);
        // Recentres now if a device fix and a marker exist; otherwise this only sets
        // cameraMovePending.
        moveCameraToVehicle();
    }

    /**
     * Refreshing the {@link VehicleFinderInfoView}.
     */
    private void refreshInfoView() {
        // The panel is shown only when SdkInfo reports no connection and a vehicle address is
        // stored; in every other case it is hidden and navigation is disabled.
        if (!SdkInfo.getInstance().isConnected() && address != null) {
            infoView.updateVisibility(true);
            showStoredLocation();
            infoView.setHeaderClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    moveCameraToVehicle();
                }
            });
        } else {
            // disable function because no route is shown
            infoView.updateVisibility(false);
            disableNavigation();
        }
    }

    /**
     * Request subscription to the most precise location updates.
     */
    private void startLocationUpdates() {
        final FragmentActivity activity = getActivity();
        // Silently does nothing without activity, fine-location permission or googleApiClient.isConnected();
        // onConnected calls it again later.
        if (null != activity && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && googleApiClient != null && googleApiClient.isConnected()) {
            // Updates arrive in onLocationChanged at the rates set in createLocationRequest.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    /**
     * Unsubscribe from the location updates subscrition made in {@link #startLocationUpdates()}.
     */
    private void stopLocationUpdates() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    /**
     * Store the current {@link #vehicleLocation} into the persistent storage.
     *
     * @param firstSet true if the vehicle is at a new position
     */
    private void storeVehicleLocation(final boolean firstSet) {
        // The listener is detached around the writes and reattached afterwards, so these writes
        // are not fed back into onSharedPreferenceChanged.
        manager.unregisterListener(this);
        manager.setVehicleAddress(address);
        manager.setVehicleLatitude((float) vehicleLocation.getLatitude());
        manager.setVehicleLongitude((float) vehicleLocation.getLongitude());
        manager.setVehicleTime(vehicleLocation.getTime());
        // A new position resets the photo flag and notes; onPause passes false and keeps them.
        if (firstSet) {
            manager.setPhotoTaken(false);
            manager.setVehicleNotes(null);
        }
        manager.registerListener(this);
    }

    private void loadVehicleLocation() {
        // Reads back what storeVehicleLocation wrote; a null address is treated everywhere as no
        // stored vehicle.
        address = manager.getVehicleAddress();
        vehicleLocation.setLatitude(manager.getVehicleLatitude());
        vehicleLocation.setLongitude(manager.getVehicleLongitude());
        vehicleLocation.setTime(manager.getVehicleTime());
    }


    public void setupTouchFocus() {
    }

    @Override
    public boolean hasBadge(final Context context) {
        return false;
    }

    @Override
    public int getMenuId() {
        return 47806;
    }

    @Override
    public Fragment createFragment(final Context context) {
        // Returns the same instance each time, so the menu shows this existing fragment rather
        // than a new one.
        return this;
    }

    @Override
    public Intent createIntent(final Context context) {
        return null;
    }

    public void init(final MenuUpdateNotifier.Listener listener, final Context context) {

    }

    public String getLauncherAction() {
        // The intent extras checked in onResume use this action string as their prefix.
        return "com.bosch.myspin.launcherapp.LAUNCHER_VEHICLE_FINDER";
    }

    @Override
    public String getTitle(final Context context) {
        return context.getString(ResourceIds.StringRes.vehicle_finder_title);
    }

    @Override
    public Drawable getIcon(final Context context) {
        return ContextCompat.getDrawable(context, ResourceIds.DrawableRes.ic_vehicle_finder);
    }

    /**
     * Open the notes page for the parking spot.
     */
    private void openNotes() {
        Log.i("MySpin:VehicleFragment", "Take mNotes regarding the parking spot!");
        final VehicleNotesFragment notesFragment = new VehicleNotesFragment();
        notesFragment.setNavigationHost(navigationHost);
        navigationHost.showSubPage(notesFragment, true);
        // Queues a recentre on the vehicle for the first location update after returning from the
        // notes page.
        cameraMovePending = true;
    }

    /**
     * Show the picture taken for the current position.
     */
    private void openPhoto() {
        Log.i("MySpin:VehicleFragment", "Show photo of the parking spot!");
        if (getActivity() != null) {
            startActivity(LocationFormatter.createShowPictureIntent(getActivity()));
            cameraMovePending = true;
        } else {
            // Nothing was opened without an activity, so no recentre is queued.
            cameraMovePending = false;
        }
    }

    /**
     * Function is called when a user wants to start the navigation.
     */
    private void startNavigation() {
        Log.i("MySpin:VehicleFragment", "Start navigation!");
        // The navigation target is the stored address text, not the coordinates; when the lookup
        // failed, that text is the unknown-address string.
        final String uri = "google.navigation:q=" + address + "&mode=w";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Set the vehicle to a new position.
     *
     * @param location The new position of the vehicle
     */
    private void onPositionChanged(final Location location) {
        Log.i("MySpin:VehicleFragment", "Set new position!");
        // If permission or GPS is missing, a dialog is shown and the new position is dropped.
        if (!ensureLocationReady()) {
            return;
        }
        // if a vehicle is already located, we confirm the position first
        if (address != null) {
            // With a vehicle already stored, the marker jumps to the new point at once as a
            // preview. Confirming saves the new point, and cancelling moves the marker back to
            // vehicleLocation.
            final MySpinDialog confirmDialog =
                    new MySpinDialog(getActivity(),
                            true,
                            ResourceIds.StringRes.relocate_vehicle_title,
                            ResourceIds.StringRes.relocate_vehicle_message,
                            ResourceIds.StringRes.relocate_vehicle_confirm,
                            ResourceIds.StringRes.relocate_vehicle_cancel);
            confirmDialog.setButtonListeners(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    confirmDialog.dismiss();
                    updateVehicleLocation(location);
                }
            }, new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    confirmDialog.dismiss();
                    updateMarker(vehicleLocation);
                }
            });
            updateMarker(location);
        } else {
            // a new vehicle, no confirmation needed
            updateVehicleLocation(location);
            updateMarker(location);
        }
    }

    /**
     * Helper to update the vehicle location with the given {@link Location} information.
     *
     * @param location The new location
     */
    private void updateVehicleLocation(final Location location) {
        // A position is stored only after the first device fix has arrived; before that, only the
        // marker moves.
        if (null != lastLocation) {
            setVehicleLocation(location);
            refreshInfoView();
        }
    }

    /**
     * Set the new vehicle's {@link Location}.
     *
     * @param location The vehicle location
     */
    private void setVehicleLocation(final Location location) {
        vehicleLocation = location;
        // Overwrites the time on the passed Location with the current wall-clock time in
        // milliseconds.
        vehicleLocation.setTime(Calendar.getInstance().getTime().getTime());
        final String displayAddress = LocationFormatter.getAddress(location, getContext());
        // Falls back to the unknown-address string when the lookup returns null, so address is
        // non-null afterwards and refreshInfoView will treat a vehicle as stored.
        address = getString(ResourceIds.StringRes.unknown_address);
        if (displayAddress != null) {
            address = displayAddress;
        }
        storeVehicleLocation(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys match restoreFromBundle; latitude and longitude are narrowed to float here.
        outState.putString("com.bosch.myspin.ADDRESS_KEY", address);
        outState.putFloat("com.bosch.myspin.LOCATION_LAT_KEY", (float) vehicleLocation.getLatitude());
        outState.putFloat("com.bosch.myspin.LOCATION_LON_KEY", (float) vehicleLocation.getLongitude());
        outState.putLong("com.bosch.myspin.TIME_KEY", vehicleLocation.getTime());
        if (null != mapView) {
            // The map's own state is saved into the same bundle and read back by mapView.onCreate.
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // manager stays valid from attach until detach, and the listener registered here is
        // removed in onDetach.
        manager = AppSettings.getInstance(context);
        manager.registerListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        manager.unregisterListener(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != mapView) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // May open the permission dialog. The persisted values loaded just after replace anything
        // restoreFromBundle put in memory.
        final boolean hasPermissions = ensureLocationPermission();
        mapView.onResume();

        loadVehicleLocation();

        final boolean hasRouteData = address != null;
        // Prompts for GPS only when no vehicle is stored and no other dialog is already open.
        if (!hasRouteData && dialog == null) {
            ensureGpsEnabled();
        }

        if (hasPermissions && isGpsEnabled()) {
            // A client is built on resume, if none exists, while permission and GPS are available.
            if (googleApiClient == null) {
                buildApiClient(getContext());
            }
            if (googleApiClient != null) {
                // connect is asynchronous, so startLocationUpdates here usually does nothing;
                // onConnected starts the updates once the connection completes.
                googleApiClient.connect();
                startLocationUpdates();
            }
        }
        // move the camera to the vehicle with the next location update
        cameraMovePending = true;

        final Activity activity = getActivity();
        // The camera button only gets a listener while camera permission is granted.
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)) {
            infoView.setButtonClickListener(cameraClickListener);
        } else {
            infoView.setButtonClickListener((View.OnClickListener) null);
        }

        refreshInfoView();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Paired with unregisterReceiver in onPause.
        activity.registerReceiver(locationReceiver, filter);
        final Intent intent = activity.getIntent();

        // check for intent extras that we should process
        if (null != intent.getExtras()
                && intent.getExtras().getBoolean("com.bosch.myspin.launcherapp.LAUNCHER_VEHICLE_FINDER_TAKE_NOTES")) {
            // The extra is removed so that a later resume with the same activity intent does not
            // repeat the action; if both extras are set, notes win.
            intent.removeExtra("com.bosch.myspin.launcherapp.LAUNCHER_VEHICLE_FINDER_TAKE_NOTES");
            openNotes();
        } else if (null != intent.getExtras()
                && intent.getExtras().getBoolean("com.bosch.myspin.launcherapp.LAUNCHER_VEHICLE_FINDER_TAKE_PICTURE")) {
            intent.removeExtra("com.bosch.myspin.launcherapp.LAUNCHER_VEHICLE_FINDER_TAKE_PICTURE");
            // Uses the same request code as cameraClickListener, so onActivityResult handles both
            // the same way.
            startActivityForResult(LocationFormatter.createTakePictureIntent(activity), 48879);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must match the registration in onResume, otherwise unregistering fails.
        getActivity().unregisterReceiver(locationReceiver);
        mapView.onPause();

        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }

        if (null != googleApiClient && googleApiClient.isConnected()) {
            stopLocationUpdates();
        }

        // Persists the current state with firstSet false, keeping the photo flag and notes.
        storeVehicleLocation(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop only disconnects and keeps the client object, so it is reconnected here.
        if (null != googleApiClient) {
            googleApiClient.connect();
        }
        mapView.onStart();
    }

    @Override
    public void onStop() {
        if (null != googleApiClient) {
            googleApiClient.disconnect();
        }
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The MapView belongs to the view hierarchy that is torn down here, so its destroy is
        // forwarded now.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            // Result for request code 100: a granted first entry enables the camera button; an
            // empty array means the request was cancelled.
            case 100:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    infoView.setButtonClickListener(cameraClickListener);
                }
                break;
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        this.map = map;
        this.map.setOnMapClickListener(this);
        this.map.getUiSettings().setMapToolbarEnabled(false);
        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        infoView.setMap(this.map, mapView);
        final FragmentActivity activity = getActivity();
        // The my-location layer is turned on only with fine-location permission and GPS.
        if (null != activity && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && isGpsEnabled()) {
            this.map.setMyLocationEnabled(true);
        }
        // Any old marker is removed when a map arrives and rebuilt for the stored vehicle, so
        // updateMarker creates it on this map.
        if (null != marker) {
            marker.remove();
            marker = null;
        }
        if (address != null) {
            updateMarker(vehicleLocation);
            moveCameraToVehicle();
        }
    }

    /**
     * Calculate the maximum zoom to show the full position range and move the camera while keeping tilt information.
     */
    private void moveCameraToVehicle() {
        // Without a device fix, a marker or the panel, the move is deferred to the next location
        // update.
        if (lastLocation == null || marker == null || infoView == null) {
            // wait directly on the vehicle position
            cameraMovePending = true;
            return;
        }
        final float validRange = infoView.updateDistance(lastLocation);
        // The distance is tripled to leave margin, and the zoom is capped at 15; for example, a
        // level of 17 returned by getZoomLevel becomes 15, while 12 stays 12.
        float zoom = LocationFormatter.getZoomLevel(validRange * 3);
        zoom = Math.min(15, zoom);

        final CameraPosition cam = new CameraPosition.Builder().target(marker.getPosition())
                .zoom(zoom).build();
        // The target is the marker position, so the camera centres on the vehicle, not the device.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cam));
    }

    /**
     * Callback when the user touched at a {@link LatLng} on the map.
     *
     * @param point The touched position
     */
    @Override
    public void onMapClick(final LatLng point) {
        if (ensureLocationReady()) {
            // Copies vehicleLocation to keep its other fields and replaces only the coordinates
            // with the tapped point, narrowed to float.
            final Location location = new Location(vehicleLocation);
            location.setLatitude((float) point.latitude);
            location.setLongitude((float) point.longitude);
            onPositionChanged(location);
        }
    }

    @Override
    public void onConnected(final Bundle bundle) {
        final FragmentActivity context = getActivity();
        if (null != context && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION) && googleApiClient != null && googleApiClient.isConnected()) {
            // Starts updates now that the connection exists; the map work below waits for
            // onMapReady.
            startLocationUpdates();
            if (null == map) {
                return;
            }
            if (!SdkInfo.getInstance().isConnected() && address != null) {

                // stored location available
                updateMarker(vehicleLocation);
                // getLastLocation can return null, which skips the camera move.
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                // navigate map to show everything at once
                if (lastLocation != null && isVisible()) {
                    final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    boundsBuilder.include(marker.getPosition());
                    boundsBuilder.include(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 0);
                    map.moveCamera(cameraUpdate);
                }
            } else {
                // no stored location, show the current position
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (lastLocation != null) {
                    final LatLng myLocation = new LatLng(lastLocation.getLatitude(),
                            lastLocation.getLongitude());
                    // a not visible object to set the window
                    Point pixel = map.getProjection().toScreenLocation(myLocation);
                    pixel.set(pixel.x, pixel.y);
                    // set the zoom level
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            this.map.getProjection().fromScreenLocation(pixel),
                            15));
                }
            }
        }
    }

    /**
     * Creates a new marker if necessary or updates the position of the existing one.
     *
     * @param location The new marker position
     */
    private void updateMarker(final Location location) {
        // The marker icon is scaled to 80% with truncation, so a 100×125 bitmap becomes 80×100.
        if (null == marker && getActivity() != null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                                         getResources()
                                                         .getIdentifier("launcher_disc_finder_vehicleposition",
                                                                        "drawable", getActivity().getPackageName()));
            final Bitmap smallMarker = Bitmap.createScaledBitmap(bitmap,
                                                                 (int) (bitmap.getWidth() * .8),
                                                                 (int) (bitmap.getHeight() * .8),
                                                                 false);
            final MarkerOptions marker = new MarkerOptions()
                    // position of the center of the bottom edge (below the round part)
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
            this.marker = map.addMarker(marker);
        } else {
            // An existing marker is moved in place rather than being recreated.
            marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void onLocationChanged(final android.location.Location location) {
        // Stored before the map check, so a fix counts for updateVehicleLocation even before the
        // map is ready.
        lastLocation = location;
        if (null == map) {
            return;
        }

        if (!SdkInfo.getInstance().isConnected() && address != null) {
            // stored location available
            if (googleApiClient != null) {
                // Replaced with the client's last known location, which may be null.
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                final FragmentActivity activity = getActivity();
                if (null != activity && ActivityCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && isGpsEnabled()) {
                    this.map.setMyLocationEnabled(true);
                }

                // move camera to fit vehicle and current position
                if (cameraMovePending) {
                    moveCameraToVehicle();
                    cameraMovePending = false;
                } else {
                    infoView.updateDistance(lastLocation);
                }
            }
        } else {
            // no stored location, show the current position
            final FragmentActivity context = getActivity();
            if (null != context
                    && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                this.map.setMyLocationEnabled(true);
            }
            // a not visible object to set the window
            Point pixel = this.map.getProjection().toScreenLocation(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            pixel.set(pixel.x, pixel.y);
            // set the zoom level
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    this.map.getProjection().fromScreenLocation(pixel),
                    15));
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Both take-picture paths use this request code.
        if (requestCode == 48879) {
            final Context context = getContext();
            if (null == context) {
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                // The photo flag is set only on RESULT_OK, but the temporary picture is deleted in
                // every case.
                manager.setPhotoTaken(true);
                //Show the notification that the photo was taken.
                VehicleNotifier.showNotification(context, true);
            }
            LocationFormatter.deleteTempPicture(context);
        }
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        // Reconnects right away after a suspension.
        if (null != googleApiClient) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Any preference change reloads the vehicle, recentres or defers, and shows the panel with
        // the current notes.
        loadVehicleLocation();
        moveCameraToVehicle();
        if (null != infoView) {
            infoView.showNotes(manager.getVehicleNotes());
            infoView.updateVisibility(true);
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            // Lifting a finger scrolls the panel back to its top.
            infoView.smoothScrollTo(0, 0);
        }
        // The touch is forwarded to the MapView, so the map still receives gestures made through
        // the panel.
        return null != mapView && mapView.dispatchTouchEvent(event);
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // do nothing
    }
}
