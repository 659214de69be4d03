package com.bosch.myspin.serverimpl.connection.detector;

import com.bosch.myspin.keyboardlib.Logger3;

import java.net.Socket;

class ConnectionDetectorController {
    private static final Logger3.LogCategory logCategory = Logger3.LogCategory.ConnectionDetector;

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
        if (connected || (detector != null && detector.isRunning())) {
            Logger3.logError(logCategory, "ConnectionDetectorController/start is ignored. Detectors are running, or a connection is already detected.");
            return;
        }
        Logger3.logDebug(logCategory, "ConnectionDetectorController/start on broadcast port: " + broadcastPort);
        constructDetector(broadcastPort, whitelist);
        startDetectors();
    }

    private void constructDetector(Integer broadcastPort, Whitelist whitelist) {
        Logger3.logDebug(logCategory, "ConnectionDetectorController/constructsDetectors");
        if (detector == null) {
            detector = new BroadcastDetector(this, broadcastPort, whitelist);
        }
    }

    private synchronized void startDetectors() {
        Logger3.logDebug(logCategory, "ConnectionDetectorController/startDetectors");
        if (broadcastEnabled) {
            detector.start();
        }
    }

    synchronized void stop() {
        if (detector != null) {
            detector.stop();
        }
        Logger3.logDebug(logCategory, "ConnectionDetectorController/stop");
    }

    synchronized void onNetworkDetected(Socket socket) {
        Logger3.logDebug(logCategory, "ConnectionDetectorController/onNetworkDetected");
        connected = true;
        stop();
        listener.onNetworkDetected(socket);
    }

    void setBroadcastDetectorEnabled(boolean enabled) {
        Logger3.logDebug(logCategory, "ConnectionDetectorController/enableBroadcastDetector " + enabled);
        broadcastEnabled = enabled;
    }
}
