/*
 * Android service that starts network detection when it receives a START_DETECTOR intent carrying
 * the UDP port, the broadcast-enabled flag and an optional serializable whitelist. It creates one
 * controller in onCreate and stops it in onDestroy. When the controller reports a socket, the
 * service either closes it because the mySPIN service is not idle, or stores it in
 * ConnectionSettings and announces it with an ON_DEVICE_DETECTED broadcast. In both cases the
 * service then stops itself.
 */
package com.bosch.myspin.serverimpl.connection.detector;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.ConnectionSettings;
import com.bosch.myspin.serverimpl.service.MySpinService;

import java.io.IOException;
import java.net.Socket;

/**
 * Service to detect a mySPIN App connection via network.
 */
public class ConnectionDetectorService extends Service implements ConnectionDetectorController.ConnectionListener {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.ConnectionDetector;

    private ConnectionDetectorController detector;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        MySpinLogger.logDebug(logCategory, "ConnectionDetectorService/onCreate");
        super.onCreate();
        detector = new ConnectionDetectorController(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without this action or without extras are only logged.
        if (intent != null && "com.bosch.myspin.action.START_DETECTOR".equals(intent.getAction()) && intent.getExtras() != null) {
            // A missing port extra reads as 0, which the BroadcastDetector constructor rejects
            // with IllegalArgumentException.
            final int broadcastPort = intent.getExtras().getInt("com.bosch.myspin.extra.UDP_BROADCAST_PORT");
            // A missing flag reads as false, and start then launches nothing.
            final boolean broadcastEnabled = intent.getExtras().getBoolean("com.bosch.myspin.extra.EXTRA_BROADCAST_LISTENER_ENABLED");
            final Whitelist whitelist = (Whitelist) intent.getExtras().getSerializable("com.bosch.myspin.extra.WHITELISTED_ACCESSORIES");
            // This must come before start, because start uses the flag to decide whether to launch
            // the detector.
            detector.setBroadcastDetectorEnabled(broadcastEnabled);
            MySpinLogger.logDebug(logCategory, "ConnectionDetectorService/started with valid intent");
            detector.start(broadcastPort, whitelist);
        } else {
            MySpinLogger.logError(logCategory, "ConnectionDetectorService/ started with an invalid intent!");
        }
        // With START_NOT_STICKY the system does not restart the service after it is killed, so
        // detection resumes only when a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        MySpinLogger.logDebug(logCategory, "ConnectionDetectorService/onDestroy");
        super.onDestroy();
        detector.stop();
    }

    @Override
    public void onNetworkDetected(Socket socket) {
        MySpinLogger.logInfo(logCategory, "ConnectionDetectorService/onNetworkConnectionDetected");
        // Runs on the detector's receiver thread. Any state other than 0 is treated as not idle,
        // so the socket is closed and dropped.
        if(MySpinService.getConnectionState() != 0) {
            MySpinLogger.logWarning(logCategory, "ConnectionDetectorService/onResume: mySPIN.Service is not idle, network is ignored");
            try {
                socket.close();
            } catch (IOException e) {
                MySpinLogger.logWarning(logCategory, "ConnectionDetectorService/socket couldn't be closed", e);
            }
            stopSelf();
            return;
        }
        // The socket itself is passed through ConnectionSettings; the broadcast intent carries
        // only the flag.
        ConnectionSettings.getInstance().setSocket(socket);
        final Intent intent = new Intent("com.bosch.myspin.action.ON_DEVICE_DETECTED");
        intent.putExtra("com.bosch.myspin.extra.NETWORK_DETECTED", true);
        sendBroadcast(intent);
        // The detection is done; a new START_DETECTOR starts a new one.
        stopSelf();
    }
}
