/*
 * Turns Bluetooth connection broadcasts into start and stop requests for
 * WlanP2PConnectivityService. onReceive acts on an intent only when app settings report mySPIN
 * initialized, launcher auto start allowed, and both auto start and WLAN connectivity enabled. It
 * then maps the action to a BluetoothAdapter connection state and passes that state and the device
 * to handleConnectionStateChange. That method checks the device name against the configured auto
 * start name and records the last address and state in a static field. It then sends the service a
 * start intent when the device is connected, or a stop intent when it is disconnected.
 */
package com.bosch.myspin.wlan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.keyboardlib.CellCoordinates;

public class BluetoothConnectionStateReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by every instance of this receiver in the process, including the one
     * the service registers. first holds the device address and second the state; the field stays
     * null until the first accepted event.
     */
    private static CellCoordinates<String, Integer> lastConnection = null;

    public BluetoothConnectionStateReceiver() {
        log("New instance creation ...");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive() - " + intent);
        if (intent == null) {
            Log.i("MySpin:WlanP2P:BTRecv", "onReceive: can't handle null intent");
            return;
        }

        AppSettings appSettings = AppSettings.getInstance(context);
        if (!appSettings.isInitialized()) {
            Log.i("MySpin:WlanP2P:BTRecv", "onReceive: mySPIN is not initialized yet, no wlan functionality");
            return;
        }

        if (!appSettings.canHandleLauncherAutoStart()) {
            Log.i("MySpin:WlanP2P:BTRecv", "onReceive: ########## canHandleLauncherAutoStart = false ");
            return;
        }

        String action = intent.getAction();
        if (!appSettings.isAutoStartEnabled() || !appSettings.isWlanConnectivityEnabled() || !isConnectionAction(action)) {
            return;
        }

        // Only ACTION_CONNECTION_STATE_CHANGED carries EXTRA_CONNECTION_STATE. The ACL actions
        // carry none, so the -1 default is replaced by STATE_CONNECTED or STATE_DISCONNECTED
        // below.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            state = BluetoothAdapter.STATE_CONNECTED;
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            state = BluetoothAdapter.STATE_DISCONNECTED;
        }

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        handleConnectionStateChange(context, state, device);
    }

    /**
     * Accepts the adapter-wide connection change and the per-device ACL connect and disconnect
     * actions; onReceive drops any other action.
     */
    private boolean isConnectionAction(String action) {
        return BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                || BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action);
    }

    private void handleConnectionStateChange(Context context, int state, BluetoothDevice device) {
        String deviceName = device.getName();
        String deviceAddress = device.getAddress();
        log("handleConnectionStateChange() for " + deviceName + ", " + deviceAddress);

        boolean isValidAutoStartDevice = isValidAutoStartDevice(deviceName, context);
        if (!isValidAutoStartDevice) {
            return;
        }

        // A repeat of the recorded address and state is only logged and still falls through, so
        // the same start or stop intent is sent again. Example: two connected events for one
        // address keep the record unchanged and send two start intents. A new address or a new
        // state replaces the record.
        if (lastConnection != null && (lastConnection.first == null || lastConnection.first.equals(deviceAddress))
                && (lastConnection.second == null || lastConnection.second == state)) {
            log("State and/or device didn't change, just proceed further");
        } else {
            lastConnection = new CellCoordinates<>(deviceAddress, state);
        }

        if (lastConnection == null) {
            return;
        }
        // These are BluetoothAdapter's STATE_CONNECTED (2), STATE_DISCONNECTED (0),
        // STATE_CONNECTING (1) and STATE_DISCONNECTING (3). The two transitional states only log,
        // and a state of -1 matches none of them.
        if (state == 2) {
            startWlanService(context, deviceName);
        } else if (state == 0) {
            stopWlanService(context, deviceName);
        } else if (state == 1) {
            log(deviceName + " is now connecting -> wait for being connected");
        } else if (state == 3) {
            log(deviceName + " is now disconnecting -> wait for being disconnected");
        }
    }

    private void startWlanService(Context context, String device) {
        Intent intent = new Intent(context, WlanP2PConnectivityService.class);
        intent.setAction(WlanP2PConnectivityService.ACTION_START_FOR_AUTO_START);
        log("startWlanService, " + device + " is now connected -> start "
                + WlanP2PConnectivityService.class.getSimpleName());

        // From API 26 the service is started through startForegroundService, so the service is
        // expected to call startForeground soon after it receives the intent.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void stopWlanService(Context context, String device) {
        Intent intent = new Intent(context, WlanP2PConnectivityService.class);
        log("stopWlanService: " + device + " is now disconnected -> stop "
                + WlanP2PConnectivityService.class.getSimpleName());

        // The stop request is also delivered as a start command carrying the stop action, so the
        // service decides in onStartCommand whether to actually stop.
        intent.setAction(WlanP2PConnectivityService.ACTION_STOP_FOR_AUTO_START);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private boolean isValidAutoStartDevice(String device, Context context) {
        String startDevice = WlanP2PConnectivityService.getAutoStartDeviceName(context);
        // This is a prefix match. With an auto start name of "Car", a device named "Car 1234" is
        // valid, while "My Car" and a null name are not.
        boolean valid = device != null && device.startsWith(startDevice);
        log(device + " is a " + (valid ? "valid" : "invalid")
                + " auto start device (Should start with " + startDevice + ")");

        return valid;
    }

    private void log(String text) {
    }
}
