/*
 * Runs one link at a time on a reader thread. setConnectionData and configure prepare an
 * ActiveConnection, and start spawns the thread. readLink opens the link, passes its output to
 * ConnectionListener.connect, and pumps received chunks into the returned receiver. readerThread
 * also marks ownership: stop clears it, and a reader that is no longer current closes what it
 * opened and reports nothing.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the link to a detected head unit, runs the protocol stacks on it (through the
 * {@link ConnectionListener}) and closes it again.
 */
public class ConnectionManager {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.Connection;

    private final ConnectionContext context;
    private final Handler handler;
    private ActiveConnection activeConnection;
    private Bundle launcherSettings;
    private ConnectionSource.Link link;
    private Thread readerThread;

    /**
     * @param context the service, told about the events of the head unit
     * @param handler handler of the thread the service runs on
     */
    public ConnectionManager(ConnectionContext context, Handler handler) {
        this.context = context;
        this.handler = handler;
        ConnectionListener.getInstance().init(context);
    }

    /**
     * Sets where the next connection comes from; it gets the launcher settings taken before.
     */
    public synchronized void setConnectionData(ConnectionSource connectionData) {
        activeConnection = new ActiveConnection(connectionData);
        // Settings taken earlier are applied now, so setConnectionData and configure may come in
        // either order.
        if (launcherSettings != null) {
            configure(launcherSettings);
        }
    }

    public synchronized ActiveConnection getActiveConnection() {
        return activeConnection;
    }

    /**
     * Takes the launcher settings of the start data of the service, for this and later connections.
     */
    public synchronized void configure(Bundle data) {
        launcherSettings = data;
        // The settings are kept even without a connection, so setConnectionData can apply them
        // later.
        if (activeConnection == null) {
            MySpinLogger.logWarning(logCategory, "ConnectionManager/configure without connection");
            return;
        }
        activeConnection.setFavoriteNavigationApp(data.getString("com.bosch.myspin.EXTRA_FAVORITE_NAVIGATION"));
        Intent launcherIntent = data.getParcelable("com.bosch.myspin.EXTRA_LAUNCHER_INTENT");
        if (launcherIntent != null) {
            activeConnection.setLauncherIntent(launcherIntent);
        }
    }

    /**
     * Opens the link on a worker thread and begins the handshake on it.
     *
     * @return false if there is no connection to start
     */
    public synchronized boolean start() {
        // A non-null readerThread means a reader still exists; it is not cleared when a link ends
        // on its own, so start keeps returning false until stop runs.
        if (activeConnection == null || readerThread != null) {
            return false;
        }
        final ConnectionSource source = activeConnection.getConnectionData();
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLink(source, Thread.currentThread());
            }
        }, "mySPIN:ConnectionReader");
        readerThread.start();
        return true;
    }

    private void readLink(ConnectionSource source, Thread thread) {
        try {
            ConnectionSource.Link opened = source.open(context.getContext());
            synchronized (this) {
                // stop ran while open was blocking, so this thread closes the new link instead of
                // keeping it.
                if (readerThread != thread) {
                    opened.close();
                    return;
                }
                link = opened;
            }
            MySpinLogger.logInfo(logCategory, "ConnectionManager/link opened: " + source.getName());
            ProtocolSettings.Receiver receiver = ConnectionListener.getInstance()
                    .connect(new StackConnection(opened.getOutputStream()), source.getConnectionType());
            InputStream input = opened.getInputStream();
            // The same 16384-byte array is refilled by every read, and the receiver gets only the
            // count of valid bytes.
            byte[] buffer = new byte[16384];
            int count;
            // read returns -1 at end of stream, and any count of 0 or less ends the loop.
            while ((count = input.read(buffer)) > 0) {
                receiver.onDataReceived(buffer, count);
            }
            MySpinLogger.logInfo(logCategory, "ConnectionManager/link closed by the head unit");
        } catch (IOException e) {
            MySpinLogger.logWarning(logCategory, "ConnectionManager/link lost: " + e.getMessage());
        }
        synchronized (this) {
            // After stop, the loss is not reported; only a link that ended on its own reaches the
            // service.
            if (readerThread != thread) {
                // stopped by the service
                return;
            }
        }
        // Runs on the service's handler: the stack is ended before the service is told, always as
        // not caused by the user.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionListener.getInstance().disconnect();
                context.onDeviceDisconnected(false);
            }
        });
    }

    /**
     * Ends the protocol, closes the link and forgets the connection.
     *
     * @param byUser true if the user asked for it
     */
    public void stop(boolean byUser) {
        MySpinLogger.logDebug(logCategory, "ConnectionManager/stop, by user: " + byUser);
        ConnectionSource.Link closing;
        synchronized (this) {
            // Clearing readerThread first makes the reader stale, so it neither keeps a link it
            // opens later nor reports the loss.
            readerThread = null;
            closing = link;
            link = null;
            activeConnection = null;
        }
        // The protocol stack is ended before the link closes, and both steps run outside this
        // object's lock.
        ConnectionListener.getInstance().disconnect();
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException e) {
                MySpinLogger.logWarning(logCategory, "ConnectionManager/stop: " + e.getMessage());
            }
        }
    }
}
