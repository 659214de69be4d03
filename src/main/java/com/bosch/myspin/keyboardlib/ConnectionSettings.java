/*
 * Holds one process-wide set of connection settings, reached through getInstance(). The connection
 * detector stores the socket and broadcast of a network head unit here, and other code reads the
 * screen type and feature switches. Every mutable field is read and written under the instance
 * lock. This lets detector threads and readers share the object. reset() puts everything back to
 * its defaults and drops the socket and broadcast, so the next connection starts from a known
 * state.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.serverimpl.connection.detector.BroadcastMessage;

import java.net.Socket;

/**
 * Settings of the current connection: detection timeouts, head unit model, feature switches and
 * the network socket handed over by the connection detector.
 */
public final class ConnectionSettings implements HeadUnitModel {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final ConnectionSettings INSTANCE = new ConnectionSettings();

    /** Time to open the USB accessory after its detection. */
    private static final int ACCESSORY_DETECT_TIMEOUT_MS = 5000;
    /** Time for the first data on the network socket after its detection. */
    private static final int NETWORK_DETECT_TIMEOUT_MS = 5000;

    /**
     * Starts at DEFAULT, and reset() restores DEFAULT, so getModelType() never returns null from
     * the code shown.
     */
    private ScreenType modelType = ScreenType.DEFAULT;
    private boolean ngiVoiceControlEnabled;
    private boolean positionInformationEnabled;
    /**
     * Held only as a reference: reset() sets it to null without closing it, so closing stays with
     * whoever opened it.
     */
    private Socket socket;
    private BroadcastMessage broadcastMessage;

    private ConnectionSettings() {
    }

    public static ConnectionSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Returns to the defaults and forgets the socket and the broadcast of the head unit.
     */
    public synchronized void reset() {
        // All five fields are restored inside one synchronized call, so no synchronized getter can
        // run partway through the reset.
        modelType = ScreenType.DEFAULT;
        ngiVoiceControlEnabled = false;
        positionInformationEnabled = false;
        socket = null;
        broadcastMessage = null;
    }

    public synchronized boolean isNgiVoiceControlEnabled() {
        return ngiVoiceControlEnabled;
    }

    public synchronized boolean isPositionInformationEnabled() {
        return positionInformationEnabled;
    }

    /**
     * Not synchronized: both timeouts are constants that reset() never touches, so no lock is
     * needed.
     */
    public int getAccessoryDetectTimeout() {
        return ACCESSORY_DETECT_TIMEOUT_MS;
    }

    public int getNetworkDetectTimeout() {
        return NETWORK_DETECT_TIMEOUT_MS;
    }

    @Override
    public synchronized ScreenType getModelType() {
        return modelType;
    }

    /** The screen type of the head unit, for its resolution corrections. */
    public ScreenType getDisplay() {
        // Delegates to the synchronized getModelType(), so it takes the same lock as the other
        // accessors.
        return getModelType();
    }

    /** Same as {@link #getDisplay()}. */
    public ScreenType getResolutionConfig() {
        // A second name for the same value; both this and getDisplay() always agree.
        return getModelType();
    }

    /**
     * Keeps the connected socket of a detected network head unit.
     */
    public synchronized void setSocket(Socket socket) {
        this.socket = socket;
    }

    public synchronized Socket getSocket() {
        return socket;
    }

    /**
     * Keeps the broadcast of the detected network head unit.
     */
    public synchronized void setBroadcastMessage(BroadcastMessage broadcastMessage) {
        this.broadcastMessage = broadcastMessage;
    }
}
