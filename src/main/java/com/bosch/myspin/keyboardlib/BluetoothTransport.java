package com.bosch.myspin.keyboardlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

/**
 * Class to send/receive messages via bluetooth.
 */
public class BluetoothTransport {
    /** The fixed UUID of the service record this app listens on. */
    private static final UUID SERVICE_UUID = UUID.fromString("31FD954E-8138-4367-A201-0276B9716FB1");

    /** The current state of the connection. */
    private volatile InternalState state = InternalState.DISCONNECTED;
    /** The last occurred error regarding the connection. */
    private volatile TransportError lastError;
    /** Event that can be handled by some listener. */
    private final TransportListener listener;

    /** Lock object to guarantee thread safety for all state transitions. */
    private final Object stateLock = new Object();

    /** Receives all <code>BluetoothAdapter</code> state changes and bluetooth device bond state changes. */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                handleBluetoothEvent(intent);
            }
        }
    };

    /** The name of the Bluetooth device which is searched for. */
    private String deviceName;

    /** Single thread to call the callbacks of the <code>TransportListener</code> interface. */
    private ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    /** Single thread to wait for an incoming Bluetooth connection and accept it. */
    private ExecutorService connectExecutor;
    /** Single thread to continuously listen for data from the server. */
    private ExecutorService readExecutor;
    /** Single thread to send outgoing data to the server. */
    private ExecutorService writeExecutor;
    /** Queue thats hands the outgoing data to the writer thread. */
    private final LinkedTransferQueue<String> outgoingQueue = new LinkedTransferQueue<>();

    /** The current server socket which accepts incoming bluetooth connections. */
    private volatile BluetoothServerSocket serverSocket;
    /** The current bluetooth connection, which can send or receive data. */
    private volatile BluetoothSocket socket;

    /**
     * Creates a new instance.
     *
     * @param context
     *            a context which is needed to register for Bluetooth events
     * @param deviceName
     *            the name of the Bluetooth device which is searched for
     * @param listener
     *            listener to be informed about changes or incoming data
     */
    public BluetoothTransport(final Context context, final String deviceName, final TransportListener listener) {
        // The listener is assigned before setState below, because setState may queue a callback
        // that calls it.
        this.listener = listener;
        this.deviceName = deviceName;

        // Works out the initial state; if Bluetooth is on and a matching device is bonded, the
        // state stays DISCONNECTED.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled
            setState(InternalState.DISABLED, null);
        } else if (!hasPairedDevice(bluetoothAdapter)) {
            // No paired device matching the criteria
            setState(InternalState.NOT_PAIRED, null);
        }

        // Registered after the initial state is known, so later adapter and bond broadcasts adjust
        // it from there.
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bondReceiver, filter);
    }

    /**
     * Remove listeners and stop all threads. The transport cannot be used afterwards.
     *
     * @param context
     *            a context which is needed to unregister event receivers
     */
    public synchronized void dispose(final Context context) {
        if (listener != null) {
            // Runs on the callback thread, so callbacks and sends queued earlier are handled
            // before the connection is closed.
            callbackExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    closeConnection((TransportError) null);
                    context.unregisterReceiver(bondReceiver);
                }
            });
        }
    }

    /**
     * Connect to an IVI.
     * <p>
     * The connect is performed asynchronously. If a connection can be established, the <code>TransportListener</code>
     * will be informed by calling the <code>onStateChanged(BluetoothConnectionState, TransportError)</code> callback.
     *
     * @throws BluetoothDisabledException
     *             if the connection cannot be opened because the Bluetooth is currently disabled
     * @throws NotPairedException
     *             if the Bluetooth device is not paired with an IVI
     * @throws ConnectionInProgressException
     *             if there is already a connection being established
     * @throws AlreadyConnectedException
     *             if there is already a connection established
     */
    public synchronized void connect() throws BluetoothDisabledException, ConnectionInProgressException,
            AlreadyConnectedException, NotPairedException {
        synchronized (stateLock) {
            // Only DISCONNECTED starts a connection attempt; every other state throws, so at most
            // one attempt runs at a time.
            switch (state) {
            case DISABLED:
                throw new BluetoothDisabledException("Bluetooth is currently disabled.");
            case NOT_PAIRED:
                throw new NotPairedException("The device is not paired with the IVI.");
            case CONNECTED:
                throw new AlreadyConnectedException("There is already a connection established.");
            case CONNECTING:
                throw new ConnectionInProgressException("There is already a connection being established.");
            case DISCONNECTED:
                startConnecting();
                break;
            }
        }
    }

    /**
     * Creates all necessary executors when a connection attempt starts.
     */
    private void createExecutors() {
        // Fresh executors are needed for each attempt, because closeConnection shuts the previous
        // ones down with shutdownNow.
        connectExecutor = Executors.newSingleThreadExecutor();
        writeExecutor = Executors.newSingleThreadExecutor();
        readExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Disconnect a currently established connection, or cancel a connection attempt.
     */
    public synchronized void disconnect() {
        // Queued on the callback thread, so sends submitted earlier reach the outgoing queue
        // first. When already disconnected, this only clears lastError.
        callbackExecutor.submit(new Runnable() {
            @Override
            public void run() {
                closeConnection((TransportError) null);
            }
        });
    }

    /**
     * Send a message to the server of the IVI unit.
     * <p>
     * The sending of the message is performed asynchronously.
     *
     * @param message
     *            the message to be sent
     * @param immediate
     *            whether to wait until the writer thread has taken the message from the queue
     * @throws BluetoothDisabledException
     *             if there is no connection because the Bluetooth is currently disabled
     * @throws NotPairedException
     *             if there is no connection because the device is not paired with an IVI
     * @throws NotConnectedException
     *             if there is no connection
     */
    public synchronized void send(final String message, final boolean immediate) throws BluetoothDisabledException,
            NotPairedException, NotConnectedException {
        synchronized (stateLock) {
            switch (state) {
            case DISABLED:
                throw new BluetoothDisabledException("Bluetooth is currently disabled.");
            case NOT_PAIRED:
                throw new NotPairedException("The device is not paired to IVI.");
            case CONNECTING:
            case DISCONNECTED:
                throw new NotConnectedException("There is no connection to an IVI.");
            case CONNECTED:
                callbackExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // tryTransfer blocks the single callback thread until the writer takes the
                        // message or the connection is gone. Until then, all other callbacks and sends wait.
                        if (immediate) {
                            try {
                                while (!outgoingQueue.tryTransfer(message, 100, TimeUnit.MILLISECONDS)) {
                                    if (state != InternalState.CONNECTED) {
                                        // no writer anymore, do not transmit
                                        break;
                                    }
                                }
                            } catch (InterruptedException e) {
                                // do not transmit
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            // The queue is unbounded, so add never blocks.
                            outgoingQueue.add(message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Using the {@link #connectExecutor} and other executors, wait for a first connection from an IVI.
     */
    private void startConnecting() {
        synchronized (stateLock) {
            // CONNECTING is set under the lock before the task starts, so a second connect() call
            // in the meantime throws ConnectionInProgressException.
            setState(InternalState.CONNECTING, null);
            createExecutors();
            connectExecutor.submit(new ConnectTask());
        }
    }

    /**
     * Stops all thread executors, sets the state to {@link InternalState#DISCONNECTED} and closes the socket.
     *
     * @param errorToUse The transport error to notify about.
     */
    private void closeConnection(final TransportError errorToUse) {
        synchronized (stateLock) {
            // In the idle states only lastError is cleared. It is assigned directly rather than
            // through setState, so the listener is not told.
            switch (state) {
            case DISABLED:
            case NOT_PAIRED:
            case DISCONNECTED:
                lastError = null;
                break;
            case CONNECTED:
            case CONNECTING:
                // Pending messages are dropped so they are not sent on a later connection.
                outgoingQueue.clear();
                if (connectExecutor != null) {
                    connectExecutor.shutdownNow();
                }

                if (writeExecutor != null) {
                    writeExecutor.shutdownNow();
                }

                if (readExecutor != null) {
                    readExecutor.shutdownNow();
                }
                // The sockets are closed because shutdownNow only interrupts. A thread blocked in
                // accept() or readLine() is released by the close.
                closeServerSocket();
                closeSocket();

                // This runs last and still under stateLock. A reader, writer or connect thread
                // failing because of the close therefore sees DISCONNECTED and reports no INTERNAL
                // error.
                setState(InternalState.DISCONNECTED, errorToUse);
                break;
            }
        }
    }

    /**
     * Closes the {@link #serverSocket}.
     */
    private void closeServerSocket() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (final IOException e) {
            Log.w("BT-Transport", "Closing the Bluetooth server connection failed", e);
        } finally {
            // Cleared even when close fails, so a later close is not tried on the same socket.
            serverSocket = null;
        }
    }

    /**
     * Closes the {@link #socket}.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (final IOException e) {
            Log.w("BT-Transport", "Closing the Bluetooth connection failed", e);
        } finally {
            // Cleared even when close fails, so a later close is not tried on the same socket.
            socket = null;
        }
    }

    /**
     * Task which is used to receive data from the currently connected socket using the {@link #readExecutor}.
     */
    private class ReaderTask implements Runnable {
        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {

                while (!Thread.currentThread().isInterrupted()) {
                    final String message = reader.readLine();
                    // Only non-null lines are forwarded to the listener.
                    if (message != null) {
                        notifyMessage(message);
                    } else {
                        // End of input: the remote unit closed the connection.
                        synchronized (stateLock) {
                            if (state == InternalState.CONNECTED) {
                                closeConnection((TransportError) null);
                            }
                        }
                        break;
                    }
                }
            } catch (final IOException error) {
                // An error is reported only while CONNECTED. A failure caused by closeConnection
                // closing the socket is not reported as INTERNAL.
                synchronized (stateLock) {
                    if (state == InternalState.CONNECTED) {
                        Log.w("BT-Transport", "Receiving bluetooth messages failed", error);
                        closeConnection(TransportError.INTERNAL);
                    }
                }
            }
        }
    }

    /**
     * Sends the message to the listener after being queued in the callback queue.
     *
     * @param message
     *            the message to be sent
     */
    private void notifyMessage(final String message) {
        // Lines read outside CONNECTED are dropped. The rest reach the listener on the callback
        // thread, in the order they were read.
        synchronized (stateLock) {
            switch (state) {
            case CONNECTED:
                callbackExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(message);
                    }
                });
                break;
            default:
                break;
            }
        }
    }

    /**
     * Task which is used to send data to the currently connected socket using the {@link #writeExecutor}.
     */
    private class WriterTask implements Runnable {
        @Override
        public void run() {
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {

                while (!Thread.currentThread().isInterrupted()) {
                    // Blocks until a message is queued; shutdownNow ends the wait with
                    // InterruptedException.
                    String message = outgoingQueue.take();
                    // Each message ends with the platform line separator, so the peer can split on
                    // lines. The flush sends every message right away instead of holding it in the
                    // buffer.
                    writer.write(message + System.lineSeparator());
                    writer.flush();
                }
            } catch (final IOException error) {
                synchronized (stateLock) {
                    if (state == InternalState.CONNECTED) {
                        Log.w("BT-Transport", "Sending bluetooth messages failed", error);
                        closeConnection(TransportError.INTERNAL);
                    }
                }
            } catch (final InterruptedException e) {
                // No further messages can be sent, stop
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Task which is used to create one connection.
     */
    private class ConnectTask implements Runnable {
        @Override
        public void run() {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            try {
                serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("MySpinBluetooth", SERVICE_UUID);
                // Blocks until an IVI connects or closeConnection closes the server socket.
                socket = serverSocket.accept();
                // The server socket is closed after the first accepted socket, so each attempt
                // yields exactly one connection.
                serverSocket.close();
                serverSocket = null;
                // CONNECTED is set before the reader starts, because notifyMessage drops lines in
                // any other state.
                setState(InternalState.CONNECTED, null);

                writeExecutor.submit(new WriterTask());
                readExecutor.submit(new ReaderTask());
            } catch (final IOException error) {
                Log.w("BT-Transport", "Opening the Bluetooth connection failed", error);
                synchronized (stateLock) {
                    // Only a failure during an active attempt is reported. If closeConnection
                    // closed the server socket, the state is no longer CONNECTING and no error is
                    // raised.
                    if (state == InternalState.CONNECTING) {
                        closeConnection(TransportError.INTERNAL);
                    }
                }
            }
        }
    }

    /**
     * Dispatches Bluetooth adapter state changes and bond state changes of the target device.
     *
     * @param intent
     *            the received broadcast
     */
    private void handleBluetoothEvent(final Intent intent) {
        final String action = intent.getAction();
        final BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // STATE_OFF and STATE_TURNING_OFF both count as off. STATE_TURNING_ON and a missing
            // extra (-1) are ignored.
            if (adapterState != BluetoothAdapter.STATE_OFF) {
                if (adapterState == BluetoothAdapter.STATE_ON) {
                    onAdapterStateChanged(true);
                    return;
                }
                if (adapterState != BluetoothAdapter.STATE_TURNING_OFF) {
                    return;
                }
            }
            onAdapterStateChanged(false);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && device != null) {
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            if (isTargetDevice(device)) {
                // Only BONDED to NONE and BONDING to BONDED are acted on; all other bond
                // transitions are ignored.
                if (previousBondState == BluetoothDevice.BOND_BONDED && bondState == BluetoothDevice.BOND_NONE) {
                    onBondStateChanged(false);
                } else if (previousBondState == BluetoothDevice.BOND_BONDING
                        && bondState == BluetoothDevice.BOND_BONDED) {
                    onBondStateChanged(true);
                }
            }
        }
    }

    /**
     * Checks whether there is a paired device to which this app can connect.
     *
     * @param bluetoothAdapter
     *            the Bluetooth Adapter to use
     * @return <code>true</code> if there is a paired device
     */
    private boolean hasPairedDevice(final BluetoothAdapter bluetoothAdapter) {
        boolean atLeastOneDevicePaired = false;
        for (final BluetoothDevice pairedDevice : bluetoothAdapter.getBondedDevices()) {
            // Every bonded device is checked; an empty bonded set gives false.
            atLeastOneDevicePaired |= isTargetDevice(pairedDevice);
        }
        return atLeastOneDevicePaired;
    }

    /**
     * Check whether a device is the one that the app searches for.
     *
     * @param device
     *            the device to check
     * @return <code>true</code> if this is the correct device
     */
    private boolean isTargetDevice(final BluetoothDevice device) {
        // Devices are matched by name only; a null deviceName never matches.
        return deviceName != null && deviceName.equals(device.getName());
    }

    /**
     * Updates the state after the bond state of the target device changed.
     *
     * @param newState
     *            <code>true</code> if the device became paired, <code>false</code> if it became unpaired
     */
    private void onBondStateChanged(final boolean newState) {
        synchronized (stateLock) {
            if (newState) {
                // device became paired
                switch (state) {
                case NOT_PAIRED:
                    setState(InternalState.DISCONNECTED, null);
                    break;
                }
            } else {
                // device became unpaired
                switch (state) {
                case CONNECTING:
                    // This produces two callbacks: DISCONNECTED with the NOT_PAIRED error, then
                    // NOT_PAIRED with no error.
                    closeConnection(TransportError.NOT_PAIRED);
                    setState(InternalState.NOT_PAIRED, null);
                    break;
                case DISCONNECTED:
                    setState(InternalState.NOT_PAIRED, null);
                    break;
                }
            }
        }
    }

    /**
     * Updates the state after the Bluetooth adapter was turned on or off.
     *
     * @param newState
     *            <code>true</code> if Bluetooth was turned on, <code>false</code> if it is turned off
     */
    private void onAdapterStateChanged(final boolean newState) {
        synchronized (stateLock) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            switch (state) {
            case DISABLED:
                // Turning on moves to DISCONNECTED or NOT_PAIRED, depending on the bonded devices.
                // Turning off while DISABLED changes nothing.
                if (newState && hasPairedDevice(bluetoothAdapter)) {
                    setState(InternalState.DISCONNECTED, null);
                } else {
                    if (newState) {
                        setState(InternalState.NOT_PAIRED, null);
                    }
                }
                break;
            case NOT_PAIRED:
            case DISCONNECTED:
                if (!newState) {
                    setState(InternalState.DISABLED, null);
                }
                break;
            case CONNECTED:
            case CONNECTING:
                if (!newState) {
                    // This produces two callbacks: DISCONNECTED with the DISABLED error, then
                    // DISABLED with no error.
                    closeConnection(TransportError.DISABLED);
                    setState(InternalState.DISABLED, null);
                }
                break;
            }
        }
    }

    /**
     * @return the current connection state
     */
    public BluetoothConnectionState getState() {
        synchronized (stateLock) {
            return toConnectionState(state);
        }
    }

    /**
     * Updates the current {@link #state} and {@link #lastError} and notifies the listener if necessary.
     *
     * @param newState
     *            the new state
     * @param newError
     *            the new error
     */
    private void setState(final InternalState newState, final TransportError newError) {
        synchronized (stateLock) {
            InternalState oldState = state;
            TransportError oldError = lastError;
            state = newState;
            lastError = newError;
            // Nothing happens when neither the state nor the error changes.
            if (oldState != newState || oldError != newError) {
                notifyStateChange(oldState, newState, oldError, newError);
            }
        }
    }

    /**
     * Notifies the listener about state changes via {@code listener}.
     * 
     * @param oldState
     *            the old internal state
     * @param newState
     *            the new internal state
     * @param oldError
     *            the old error
     * @param newError
     *            the new error
     */
    private void notifyStateChange(final InternalState oldState, final InternalState newState,
            TransportError oldError, final TransportError newError) {
        BluetoothConnectionState oldConnectionState = toConnectionState(oldState);
        final BluetoothConnectionState newConnectionState = toConnectionState(newState);

        // A second filter on the public state: DISCONNECTED to CONNECTING maps to DISCONNECTED
        // twice. With an equal error, no callback is sent.
        if ((newConnectionState != null) && ((oldConnectionState != newConnectionState) || (oldError != newError))) {
            // The single callback thread delivers listener calls one at a time, in the order the
            // state changes happened.
            callbackExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(newConnectionState, newError);
                }
            });
        }
    }

    /**
     * Converts an {@code InternalState} to a {@code BluetoothConnectionState}.
     * 
     * @param state
     *            the internal state to convert
     * @return the public state
     */
    private static BluetoothConnectionState toConnectionState(InternalState state) {
        switch (state) {
        case DISABLED:
            return BluetoothConnectionState.DISABLED;
        case NOT_PAIRED:
            return BluetoothConnectionState.NOT_PAIRED;
        case CONNECTED:
            return BluetoothConnectionState.CONNECTED;
        case DISCONNECTED:
        // An attempt in progress is reported to the listener as DISCONNECTED.
        case CONNECTING:
            return BluetoothConnectionState.DISCONNECTED;
        default:
            return null;
        }
    }

    /**
     * Internal connection states that are more detailed and sometimes should not be reported to the listener.
     */
    private enum InternalState {
        /** Bluetooth is disabled. */
        DISABLED,
        /** Bluetooth is enabled, but the device is not paired. */
        NOT_PAIRED,
        /** There is no connection to an IVI, No connection is in progress. */
        DISCONNECTED,
        /** There is no connection to an IVI, but a connection is in progress. */
        CONNECTING,
        /** There is a bluetooth connection to an IVI. */
        CONNECTED,
    }
}
