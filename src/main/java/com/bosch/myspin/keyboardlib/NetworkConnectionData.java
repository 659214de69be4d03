/*
 * Turns the socket found by connection detection into a Link: open polls the ConnectionSettings
 * singleton until it holds a connected, unclosed socket or the timeout passes, then wraps that
 * socket's streams and close.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A head unit found on the network: the connection detector has opened the socket and left it in
 * the {@link ConnectionSettings}.
 */
public class NetworkConnectionData extends ConnectionSource {

    private static final long POLL_INTERVAL_MS = 100;

    public NetworkConnectionData(int timeout) {
        super(timeout);
    }

    @Override
    public String getName() {
        return "network";
    }

    @Override
    ProtocolSettings.ConnectionType getConnectionType() {
        return ProtocolSettings.ConnectionType.NETWORK;
    }

    @Override
    Link open(Context context) throws IOException {
        // The deadline is based on uptime, so wall-clock changes don't affect the wait; the
        // timeout is added as milliseconds.
        long end = SystemClock.uptimeMillis() + getTimeout();
        Socket socket = ConnectionSettings.getInstance().getSocket();
        // With a timeout of 1000 this checks about ten times, 100 ms apart, and blocks the calling
        // thread the whole time.
        while (socket == null || !socket.isConnected() || socket.isClosed()) {
            if (SystemClock.uptimeMillis() >= end) {
                throw new IOException("No connected socket of a detected head unit");
            }
            SystemClock.sleep(POLL_INTERVAL_MS);
            socket = ConnectionSettings.getInstance().getSocket();
        }
        // socket is reassigned in the loop, so the anonymous class needs this final copy.
        final Socket connected = socket;
        return new Link() {
            @Override
            public InputStream getInputStream() throws IOException {
                return connected.getInputStream();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return connected.getOutputStream();
            }

            @Override
            public void close() throws IOException {
                connected.close();
            }
        };
    }
}
