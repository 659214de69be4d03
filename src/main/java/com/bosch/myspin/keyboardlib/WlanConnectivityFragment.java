/*
 * Base fragment that binds to WlanP2PConnectivityService and feeds its connectivity states to
 * subclasses. It binds in onCreate through the application context with flags 0 and unbinds in
 * onDestroy. The listener is registered when the service connects and on each resume, and removed
 * on pause and on disconnect. Callbacks are posted to the main thread and handed to
 * onConnectivityStateChanged only while the fragment is added.
 */
package com.bosch.myspin.keyboardlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.bosch.myspin.disconnected.launcher.common.LauncherCallbacks;
import com.bosch.myspin.wlan.ConnectivityListener;
import com.bosch.myspin.wlan.ConnectivityService;
import com.bosch.myspin.wlan.ConnectivityState;
import com.bosch.myspin.wlan.WlanP2PConnectivityService;

public abstract class WlanConnectivityFragment extends Fragment implements ServiceConnection {

    /**
     * Package-private log tag used by the subclasses as well.
     */
    static final String TAG = "MySpin:WlanP2P:ConnFrag";

    /**
     * Set only when the attached context implements LauncherCallbacks; otherwise it stays null.
     */
    protected LauncherCallbacks listener;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use checks it.
     */
    protected ConnectivityService connectivityService;
    /**
     * Binder stub whose asBinder is passed to the service to register and unregister.
     */
    protected final ConnectivityListener connectivityListener =  new ConnectivityListener.ConnectivityListenerStub() {

	@Override
        public void onConnectivityStateChanged(@NonNull final ConnectivityState state) {

	    // The callback is posted to the main looper so subclasses can update views; isAdded is
	    // checked when it runs, as the fragment may detach in between.
	    new Handler(Looper.getMainLooper()).post(new Runnable() {
		@Override
		public void run() {
		    if (isAdded()) {
			WlanConnectivityFragment.this.onConnectivityStateChanged(state);
		    }
		}
	    });
	}

	// Retry and stop events are ignored here.
	@Override
	public void onRetryWifiConnection() {
	    // do nothing
	}

	@Override
	public void onConnectionStopped() {
	    // do nothing
	}
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	if (getActivity() != null) {
	    // Flags 0 omit BIND_AUTO_CREATE, so the connection completes only if the service exists by
	    // other means; the application context binding is undone in onDestroy.
	    getActivity().getApplicationContext().bindService(new Intent(getActivity(), WlanP2PConnectivityService.class), this, 0);
	}
    }

    @Override
    public void onAttach(Context context) {
	super.onAttach(context);
	// Any other host leaves listener null.
	if (context instanceof LauncherCallbacks) {
	    this.listener = (LauncherCallbacks) context;
	}
    }

    @Override
    public void onResume() {
	super.onResume();
	// Registration runs on every resume; before the first connection the service is null and
	// onServiceConnected registers instead.
	if (connectivityService != null) {
	    try {
		connectivityService.registerConnectivityChangeListener(connectivityListener.asBinder());
	    } catch (RemoteException e) {
		Log.e(TAG, "onResume() - Can't add listener: " + e);
	    }
	}
    }

    @Override
    public void onPause() {
	// Unregistering before super.onPause stops callbacks while in the background.
	try {
	    if (connectivityService != null) {
		connectivityService.unregisterConnectivityChangeListener(connectivityListener.asBinder());
	    }
	} catch (RemoteException e) {
	    Log.e(TAG, "onPause() - Can't remove listener: " + e);
	}
	super.onPause();
    }

    @Override
    public void onDestroy() {
	if (getActivity() != null) {
	    // Unbinds through the same application context used to bind.
	    getActivity().getApplicationContext().unbindService(this);
	}
	super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
	// asInterface turns the IBinder into the service interface before the listener is registered.
	connectivityService = ConnectivityService.ConnectivityServiceStub.asInterface(service);
	if (connectivityService != null) {
	    try {
		connectivityService.registerConnectivityChangeListener(connectivityListener.asBinder());
	    } catch (RemoteException e) {
		Log.w(TAG, "onServiceConnected() - Can't add listener: " + e);
	    }
	}
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
	try {
	    if (connectivityService != null) {
		connectivityService.unregisterConnectivityChangeListener(connectivityListener.asBinder());
	    }
	} catch (RemoteException e) {
	    Log.e(TAG, "onServiceDisconnected() - Can't remove listener: " + e);
	} finally {
	    // The reference is cleared in finally, so it is null even if unregistering failed.
	    connectivityService = null;
	}
    }

    @Override
    public void onBindingDied(ComponentName name) {
	// Only logged; connectivityService is left as it is.
	Log.w(TAG, "onBindingDied() - Binding to service lost");
    }

    /**
     * Called on the main thread and only while the fragment is added.
     */
    protected abstract void onConnectivityStateChanged(@NonNull final ConnectivityState state);
}
