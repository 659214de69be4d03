/*
 * Owns a single broadcast detector and passes the first detected socket to its listener.
 * setBroadcastDetectorEnabled must be called before start, because start launches the detector
 * only when broadcast is enabled. After a detection the connected flag stays set, so later start
 * calls are ignored for the life of this controller.
 */
package com.bosch.myspin.serverimpl.connection.detector;

import com.bosch.myspin.keyboardlib.MySpinLogger;

import java.net.Socket;

class ConnectionDetectorController {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.ConnectionDetector;

    interface ConnectionListener {
        void onNetworkDetected(Socket socket);
    }

    private boolean connected;

    private boolean broadcastEnabled;

    private Detector detector;

    private final ConnectionListener listener;

    ConnectionDetectorController(ConnectionListener listener) {
        this.listener = listener;
    }

    synchronized void start(int broadcastPort, Whitelist whitelist) {
        // Ignored while a detector runs or once a connection has been found; connected is never
        // cleared.
        if (connected || (detector != null && detector.isRunning())) {
            MySpinLogger.logError(logCategory, "ConnectionDetectorController/start is ignored. Detectors are running, or a connection is already detected.");
            return;
        }
        MySpinLogger.logDebug(logCategory, "ConnectionDetectorController/start on broadcast port: " + broadcastPort);
        constructDetector(broadcastPort, whitelist);
        startDetectors();
    }

    private void constructDetector(Integer broadcastPort, Whitelist whitelist) {
        MySpinLogger.logDebug(logCategory, "ConnectionDetectorController/constructsDetectors");
        // The detector is built only once, so the first start call's port and whitelist stay in
        // effect and later values are ignored.
        if (detector == null) {
            detector = new BroadcastDetector(this, broadcastPort, whitelist);
        }
    }

    private synchronized void startDetectors() {
        MySpinLogger.logDebug(logCategory, "ConnectionDetectorController/startDetectors");
        // With broadcast disabled, nothing is launched and isRunning stays false, so a later start
        // is accepted.
        if (broadcastEnabled) {
            detector.start();
        }
    }

    synchronized void stop() {
        if (detector != null) {
            detector.stop();
        }
        MySpinLogger.logDebug(logCategory, "ConnectionDetectorController/stop");
    }

    synchronized void onNetworkDetected(Socket socket) {
        MySpinLogger.logDebug(logCategory, "ConnectionDetectorController/onNetworkDetected");
        // connected is set before stopping, so any start that later acquires the lock is ignored.
        connected = true;
        stop();
        // Called on the detector's receiver thread while this controller's lock is held, so the
        // listener runs there too.
        listener.onNetworkDetected(socket);
    }

    void setBroadcastDetectorEnabled(boolean enabled) {
        MySpinLogger.logDebug(logCategory, "ConnectionDetectorController/enableBroadcastDetector " + enabled);
        broadcastEnabled = enabled;
    }
}
