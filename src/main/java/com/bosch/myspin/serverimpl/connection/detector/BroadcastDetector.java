/*
 * Listens for UDP broadcasts on a fixed port. For each datagram that parses and passes the
 * whitelist, it opens a TCP socket to the advertised host and port and hands that socket to the
 * controller. start creates and launches a receiver thread, and stop clears the running flag and
 * closes that thread's socket, which makes a blocked receive throw so the loop ends. start, stop
 * and isRunning all lock on the detector instance. The receiver thread checks the flag through
 * isRunning on each iteration and clears it itself when receiving fails.
 */
package com.bosch.myspin.serverimpl.connection.detector;

import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.ConnectionSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * A detector which listens for UDP broadcasts on a defined broadcast port.
 */
class BroadcastDetector implements Detector {

    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.ConnectionDetector;

    /** The port on which the broadcast detector listens for incoming broadcasts. */
    private final int port;

    /**
     * @param whitelist Whitelist to check against; null or empty accepts every broadcast
     * @param broadcast The received broadcast message
     * @return True if the broadcast identification matches the whitelist
     */
    static boolean isValid(Whitelist whitelist, BroadcastMessage broadcast) {
        // A null or empty whitelist means no filtering, so every broadcast that parsed is
        // accepted.
        if ((whitelist == null) || whitelist.isEmpty()) {
            MySpinLogger.logDebug(logCategory, "BroadcastDetector/isValid, No whitelist provided. Connection is valid.");
            return true;
        }

        boolean match;
        BroadcastMessage.Identification identification = broadcast.getIdentification();
        // Entries are alternatives: the broadcast passes if any one entry matches. Within an entry
        // every key must match one of its listed values, ignoring case. For example, an entry
        // {MANUFACTURER: [a, b], MODEL: [x]} accepts manufacturer "A" with model "x" but rejects
        // manufacturer "A" with model "y".
        for (Map<Whitelist.FilterKey, List<String>> whitelistEntry : whitelist.getEntries()) {
            // An empty entry starts with match false and has no keys to test, so it never accepts.
            match = !whitelistEntry.isEmpty();
            for (Whitelist.FilterKey filterKey : whitelistEntry.keySet()) {
                // A key missing from the identification stops checking this entry's remaining
                // keys, and match keeps the result of the keys checked so far.
                if (!identification.hasKey(filterKey)) {
                    MySpinLogger.logWarning(logCategory, "BroadcastDetector/isValid, "
                            + String.format("Identification does not contain key '%s'; The key will be ignored", filterKey));
                    // break loop while keeping match
                    break;
                }
                List<String> whitelistValues = whitelistEntry.get(filterKey);
                String identificationValue = identification.getValue(filterKey);
                // &= keeps match false once any key fails, although the loop still evaluates the
                // following keys.
                match &= matchesAny(whitelistValues, identificationValue);
            }

            if (match) {
                // Returns on the first matching entry.
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a string matches at least once. Case ignorance is required.
     * @param list List of string which should be matched
     * @param check String which will be matched against the list
     * @return True if string is contained in list
     */
    private static boolean matchesAny(List<String> list, String check) {
        // Compares case-insensitively and stops at the first hit; an empty list never matches.
        for (String entry : list) {
            if (entry.equalsIgnoreCase(check)) {
                return true;
            }
        }
        return false;
    }

    /** The controller instance **/
    private final ConnectionDetectorController controller;

    /** The thread receiving the broadcasts **/
    private BroadcastReceiverThread thread;

    private final Whitelist whitelist;

    /**
     * Guarded by the detector's monitor. It is set by start and cleared either by stop or by the
     * receiver thread when receiving fails.
     */
    private boolean running;

    /**
     * The constructor for the BroadcastDetector.
     * @param controller The connection controller instance
     * @param port The port on which the detector should listen for messages
     * @param whitelist Whitelist to reduce socket connection attempts. The whitelist can be null or empty, no
     *            filtering will happen.
     */
    BroadcastDetector(ConnectionDetectorController controller, int port, Whitelist whitelist) {
        // Rejects zero and negative ports up front; ports above 65535 are not checked here.
        if (port <= 0) {
            throw new IllegalArgumentException("UDP broadcast port must be > 0");
        }
        this.controller = controller;
        this.port = port;
        this.whitelist = whitelist;
    }

    @Override
    public synchronized void start() {
        // Repeated start calls therefore do not launch a second receiver thread while one is
        // active.
        if (!running) {
            // init the thread
            thread = new BroadcastReceiverThread();
            thread.start();
            running = true;
        }
    }

    @Override
    public synchronized void stop() {
        // running is cleared first, so the loop condition fails even if a packet had already
        // arrived. Closing the socket then makes a blocked receive throw, which also ends the
        // loop.
        if (running) {
            // stop Detector Thread
            running = false;
            thread.stopReceiving();
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    private class BroadcastReceiverThread extends Thread {

        private DatagramSocket socket;

        private BroadcastReceiverThread() {
            super("mySPIN:BroadcastDetector");
        }

        @Override
        public void run() {
            try {
                // Created unbound so SO_REUSEADDR can be set before binding, since the option only
                // takes effect before bind.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                // Binds to the wildcard address on the configured port.
                socket.bind(new InetSocketAddress(port));

                // One 1024-byte buffer is reused for every datagram; longer datagrams are
                // truncated to this size.
                final byte[] buffer = new byte[1024];
                while (isRunning()) {
                    // A fresh packet restores the full buffer length each time. A reused packet
                    // would keep the shorter length of the previous datagram.
                    final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        // Only the received bytes are decoded, using the platform default charset.
                        String rawBroadcast = new String(buffer, 0, packet.getLength());
                        MySpinLogger.logDebug(logCategory, "BroadcastReceiverThread/runnable, Socket received message on port " + port
                                + ": " + rawBroadcast);
                        // Throws JSONException for malformed JSON or a message without any
                        // hostname. That exception is caught below, and the loop continues with
                        // the next datagram.
                        BroadcastMessage broadcast = new BroadcastMessage(rawBroadcast);

                        if (isValid(whitelist, broadcast)) {
                            MySpinLogger.logDebug(logCategory, "BroadcastReceiverThread/runnable, Valid identification. Trying to connect.");
                            try {
                                String hostname = broadcast.getHostname();
                                // The IPv4 hostname is preferred; the IPv6 one is used only when
                                // the first is absent or empty.
                                if (hostname == null || hostname.isEmpty()) {
                                    hostname = broadcast.getHostnameV6();
                                }
                                // Connecting blocks this thread, so no further broadcasts are read
                                // until the connection succeeds or fails. This local socket
                                // shadows the UDP socket field.
                                final Socket socket = new Socket(hostname, broadcast.getPort());
                                // The broadcast is stored before the controller is notified, so
                                // code reached from onNetworkDetected can already read it.
                                ConnectionSettings.getInstance().setBroadcastMessage(broadcast);
                                // The controller's onNetworkDetected stops this detector, so the
                                // loop condition fails and the thread ends after this iteration.
                                controller.onNetworkDetected(socket);
                            } catch (IOException e) {
                                MySpinLogger.logError(logCategory, "BroadcastReceiverThread/runnable, Connection to socket couldn't be opened: ", e);
                            }
                        } else {
                            MySpinLogger.logWarning(logCategory, "BroadcastReceiverThread/runnable, Connection denied - Invalid identification");
                        }
                    } catch (IOException e) {
                        // The loop ends once the detector is stopped or receiving fails.
                        MySpinLogger.logDebug(logCategory, "BroadcastReceiverThread/runnable, Socket on port " + port + " stopped receiving: " + e);
                        // Comparing with the current thread field keeps a thread from an earlier
                        // start, still shutting down, from clearing the flag that belongs to a
                        // newer thread.
                        synchronized (BroadcastDetector.this) {
                            if (thread == this) {
                                running = false;
                            }
                        }
                        break;
                    } catch (JSONException e) {
                        // A broadcast with missing or malformed fields is logged and skipped, and
                        // the detector keeps listening.
                        MySpinLogger.logWarning(logCategory, "BroadcastReceiverThread/runnable, Information from broadcast cannot be extracted", e);
                    }
                }
            } catch (SocketException e) {
                // Reached when the socket cannot be created, configured or bound.
                MySpinLogger.logWarning(logCategory, "BroadcastReceiverThread/runnable, Socket on port " + port + " could not be created", e);
            } finally {
                // Closes the socket on every exit path of the thread.
                closeSocket();
            }
            MySpinLogger.logDebug(logCategory, "BroadcastReceiverThread/runnable, finished");
        }

        private void closeSocket() {
            // The closed check lets both stopReceiving and the finally block call this without
            // error.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }

        /**
         * stop receiving on this socket
         */
        private void stopReceiving() {
            // Runs on the thread that calls stop. Closing the socket from there makes the
            // receiver's blocked receive throw, which is how the loop is interrupted.
            closeSocket();
        }
    }
}
