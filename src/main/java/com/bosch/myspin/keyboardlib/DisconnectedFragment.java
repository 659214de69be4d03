/*
 * Shows a connection status screen and turns each connectivity state delivered by the base class
 * into status text, an optional action button with an icon, and the visibility of the detail and
 * hint views. The button's tag holds the state that last set it up, and onClick switches on that
 * tag to pick a remedy: the help page, enabling Bluetooth or Wi-Fi, asking for location
 * permission, opening overlay or location settings, or retrying. Resuming, a granted permission
 * and a permission result each call disconnectIvi on the bound service. A finished slide gesture
 * on the foreground view resets connectivity through the listener.
 */
package com.bosch.myspin.keyboardlib;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.OverlayPermissionHelper;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.PermissionChecker;
import com.bosch.myspin.disconnected.launcher.guide.setup.permission.PermissionGroups;
import com.bosch.myspin.wlan.ConnectivityState;

/**
 * This fragment is shown while disconnected. It displays the connectivity state reported by the
 * connectivity service and offers an action to resolve it.
 */
public class DisconnectedFragment extends WlanConnectivityFragment implements View.OnClickListener,
	SlideTouchListener.SlideListener {

    /**
     * Request code for the location permission flow, also used as the key for markPermissionAsked;
     * onRequestPermissionsResult tests it with a bitwise AND, so with value 4 a result code such
     * as 4 or 6 passes and 3 does not.
     */
    private static final int REQUEST_LOCATION = 4;

    /**
     * Views looked up in onCreateView and rewritten by onConnectivityStateChanged; they stay null
     * until the view has been inflated.
     */
    private TextView statusText;
    private TextView detailText;
    private TextView actionButton;
    private TextView hintText;
    private View hintContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
	// The view returned by the superclass is discarded; this fragment inflates its own layout.
	super.onCreateView(inflater, container, savedInstanceState);

	final View view = inflater.inflate(ResourceIds.LayoutRes.fragmentDisconnected, container, false);
	statusText = view.findViewById(ResourceIds.IdRes.statusText);
	detailText = view.findViewById(ResourceIds.IdRes.detailText);
	hintContainer = view.findViewById(ResourceIds.IdRes.hintContainer);
	hintText = view.findViewById(ResourceIds.IdRes.hintText);
	// The click handler reads the tag on this button, which stays unset until an action state
	// arrives.
	actionButton = view.findViewById(ResourceIds.IdRes.actionButton);
	//noinspection ConstantConditions
	actionButton.setOnClickListener(this);

	final TextView title = view.findViewById(ResourceIds.IdRes.titleText);
	// The title string is a format filled with the app name.
	final String titleText = getString(ResourceIds.StringRes.connectionTitle, getString(ResourceIds.StringRes.appName));
	title.setText(titleText);

	final Context context = getContext();
	// The slide gesture is wired up only when a context is available, and it gets the display
	// height in pixels.
	if (context != null) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    final View slideableBg = view.findViewById(ResourceIds.IdRes.slideBackground);
	    final View slideableFg = view.findViewById(ResourceIds.IdRes.slideForeground);
	    slideableFg.setOnTouchListener(new SlideTouchListener(context, slideableFg, slideableBg, this, displayMetrics.heightPixels));
	}

	// Placeholder status shown until the first connectivity state arrives.
	statusText.setText(ResourceIds.StringRes.statusInitial);
	return view;
    }

    @Override
    public void onResume() {
	// Runs before super.onResume, so disconnectIvi is sent before the base class registers the
	// listener again; a RemoteException is only logged.
	if (connectivityService != null) {
	    try {
		connectivityService.disconnectIvi();
	    } catch (RemoteException e) {
		Log.w(TAG, "onResume - check Permissions can't be triggered: " + e);
	    }
	}
	super.onResume();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
	// The superclass unregisters the listener and clears connectivityService before the reset is
	// reported.
	super.onServiceDisconnected(name);
	Log.d(TAG, "onServiceDisconnected()");
	if (listener != null) {
	    listener.onConnectivityReset();
	}
    }

    @Override
    protected void onConnectivityStateChanged(@NonNull final ConnectivityState state) {
	final Context context = getContext();
	// A detached fragment has no context, so the state is dropped and the views keep their last
	// content.
	if (context == null) {
	    Log.w(TAG, "Can't handle connectivity state as context is null.");
	    return;
	}

	// These defaults hide the button, the detail text and the hint unless a case below changes
	// them.
	Drawable actionDrawable = null;
	String action = null;
	boolean errorVisible = false;
	boolean hintVisible = false;

	switch (state) {
	    case BT_NOT_PAIRED:
	    case BT_DISABLED:
	    case WLAN_DISABLED:
	    case LOCATION_PERMISSION_MISSING:
	    case SYSTEM_WINDOW_PERMISSION_MISSING:
	    case LOCATION_ACCESS_DISABLED:
		// The six user-fixable states share a start-aligned button whose tag records the state, so
		// onClick knows which remedy to run.
		statusText.setText(getString(ResourceIds.StringRes.statusActionRequired));
		actionButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		actionButton.setTag(state);
		// The button text is the state's own description.
		action = state.getDescription(getResources());

		if (state == ConnectivityState.WLAN_DISABLED) {
		    actionDrawable = ContextCompat.getDrawable(context, ResourceIds.DrawableRes.iconWlan);
		} else if (state == ConnectivityState.SYSTEM_WINDOW_PERMISSION_MISSING) {
		    actionDrawable = ContextCompat.getDrawable(context, ResourceIds.DrawableRes.iconSystemWindow);
		} else if (state == ConnectivityState.LOCATION_PERMISSION_MISSING) {
		    actionDrawable = ContextCompat.getDrawable(context, ResourceIds.DrawableRes.iconLocation);
		} else if (state == ConnectivityState.LOCATION_ACCESS_DISABLED) {
		    actionDrawable = ContextCompat.getDrawable(context, ResourceIds.DrawableRes.iconLocation);
		} else {
		    actionDrawable = ContextCompat.getDrawable(context, ResourceIds.DrawableRes.iconBluetooth);
		    // Clears the stored paired flag; HelpFragment sets it to true again once a
		    // non-Bluetooth-failure state arrives.
		    if (state == ConnectivityState.BT_NOT_PAIRED) {
			AppSettings.getInstance(getActivity()).setBluetoothPaired(false);
		    }
		}
		break;
	    case ERROR:
		// Errors put the description into the detail text and show a centred retry button without
		// an icon, still tagged with ERROR.
		statusText.setText(getString(ResourceIds.StringRes.statusError));
		actionButton.setGravity(Gravity.CENTER);
		actionButton.setTag(state);
		detailText.setText(state.getDescription(getResources()));
		action = getString(ResourceIds.StringRes.retry);
		errorVisible = true;
		actionDrawable = null;
		break;
	    // Connected and all other states leave action null, so the button is hidden and the hint
	    // is shown.
	    case CONNECTED:
		final String connectedText = getString(ResourceIds.StringRes.statusConnected, getString(ResourceIds.StringRes.appName));
		statusText.setText(connectedText);
		hintVisible = true;
		break;
	    default:
		statusText.setText(state.getDescription(getResources()));
		hintVisible = true;
		break;
	}

	// INVISIBLE rather than GONE keeps the layout space, so the screen does not jump between
	// states.
	detailText.setVisibility(errorVisible ? View.VISIBLE : View.INVISIBLE);
	hintContainer.setVisibility(hintVisible ? View.VISIBLE : View.INVISIBLE);
	hintText.setVisibility(hintVisible ? View.VISIBLE : View.INVISIBLE);
	// setText(null) clears the old label whenever the button is hidden.
	actionButton.setVisibility(action != null ? View.VISIBLE : View.INVISIBLE);
	actionButton.setText(action);

	// The drawable setter uses absolute sides, so in right-to-left layouts the icon goes on the
	// right, which is the reading start.
	boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

	if(rtl) {
	    actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, actionDrawable, null);
	} else {
	    actionButton.setCompoundDrawablesWithIntrinsicBounds(actionDrawable, null, null, null);
	}
    }

    @Override
    public void onClick(View v) {
	// Only buttons tagged with a ConnectivityState act; a click before any action state arrives
	// does nothing.
	if (v.getId() == ResourceIds.IdRes.actionButton && v.getTag() instanceof ConnectivityState) {
	    final ConnectivityState state = (ConnectivityState)v.getTag();
	    switch (state) {
		case BT_NOT_PAIRED:
		    listener.showHelpPage();
		    break;
		case BT_DISABLED:
		    // getDefaultAdapter returns null on devices without Bluetooth, so the click is then
		    // ignored.
		    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		    if (adapter != null) {
			adapter.enable();
		    }
		    break;
		case WLAN_DISABLED:
		    final Context context = getContext();
		    if (context != null) {
			// The WifiManager is taken from the application context, not the fragment's context.
			final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
			    wifiManager.setWifiEnabled(true);
			}
		    }
		    break;
		case LOCATION_PERMISSION_MISSING:
		    requestLocationPermission();
		    break;
		case SYSTEM_WINDOW_PERMISSION_MISSING:
		    OverlayPermissionHelper.showOverlayPermissionDialog(getActivity());
		    break;
		case LOCATION_ACCESS_DISABLED:
		    // Opens the system location source settings screen for the user.
		    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    startActivity(intent);
		    break;
		case ERROR:
		    // Retry goes through the service; with no bound service the click has no effect.
		    if (connectivityService != null) {
			try {
			    connectivityService.retryConnection();
			} catch (RemoteException e) {
			    Log.w(TAG, "onClick - Retry connection can't be triggered: " + e);
			}
		    }
		    break;
		default:
		    // Do nothing
		    break;
	    }
	}
    }

    private void requestLocationPermission() {

	// Below Android Q the method returns at once, so the location action does nothing there.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
	    return;
	}

	final Context context = getContext();
	if (context == null) {
	    return;
	}

	final String[] permissions = PermissionGroups.locationPermissions;
	// PermissionChecker gets this fragment and REQUEST_LOCATION along with the permission list to
	// work out the status.
	final PermissionChecker.PermissionStatus status = PermissionChecker.getStatus(context, this, REQUEST_LOCATION, permissions);
	switch (status) {
	    case NOT_ASKED:
	    // Never asked and denied both lead to the rationale dialog, which is handed the same
	    // fragment, request code and permissions.
	    case DENIED: {

		final String title = getString(ResourceIds.StringRes.locationPermissionTitle);
		final String message = getString(ResourceIds.StringRes.locationPermissionMessage);
		PermissionChecker.showRationaleDialog(getContext(), this, title, message, REQUEST_LOCATION, permissions);
		break;
	    }
	    case DENIED_PERMANENTLY:
		// A permanently denied permission can only be changed in system settings, so that dialog
		// is shown instead.
		PermissionChecker.showSettingsDialog(getContext());
		break;
	    // Already granted: no dialog; disconnectIvi is sent if bound, otherwise a debug line is
	    // logged.
	    case GRANTED:
		// Check permission now
		if (connectivityService != null) {
		    try {
			connectivityService.disconnectIvi();
		    } catch (RemoteException e) {
			Log.w(TAG, "requestLocationPermission() - Can't re-check permission " + e);
		    }
		} else {
		    Log.d(TAG, "requestLocationPermission() - Can't re-check permission. Not bound to service");
		}

		break;
	    default:
		// Do nothing
		break;
	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	// Same Android Q gate as the request path; empty permission or result arrays, as with a
	// cancelled request, are ignored.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	    final Context context = getContext();
	    if (((requestCode & REQUEST_LOCATION) != 0) && context != null && permissions.length > 0 && grantResults.length > 0) {
		// The permission is marked as asked whether or not it was granted, before disconnectIvi is
		// sent.
		AppSettings.getInstance(context).markPermissionAsked(REQUEST_LOCATION);

		// Check permission now
		if (connectivityService != null) {
		    try {
			connectivityService.disconnectIvi();
		    } catch (RemoteException e) {
			Log.w(TAG, "onRequestPermissionsResult() - Can't re-check permission " + e);
		    }
		} else {
		    Log.d(TAG, "onRequestPermissionsResult() - Can't re-check permission. Not bound to service");
		}
	    }
	}
    }

    @Override
    public void onSlideCompleted() {
	// A finished slide gesture resets connectivity just like a lost service connection.
	listener.onConnectivityReset();
    }
}
