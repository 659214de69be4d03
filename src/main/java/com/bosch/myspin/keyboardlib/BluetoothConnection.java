package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class provides the methods to handle the Bluetooth connection and to send the messages to
 * the connected IVI.
 */
public class BluetoothConnection {

    /**
     * The error occurred in the last Bluetooth connection.
     */
    private volatile BluetoothCloseReason connectionError;
    /**
     * The current state of the Bluetooth connection.
     */
    private volatile ConnectionPhase connectionState = ConnectionPhase.DISCONNECTED;

    /**
     * The status and error handle listener.
     */
    private final IviEventListener iviListener;

    /**
     * The logger for the messages.
     */
    private IviLogger logger;

    /**
     * The instance of the BluetoothTransport.
     */
    private final BluetoothTransport bluetoothTransport;

    /**
     * This lock is used to synchronize the data.
     */
    private final Object stateLock = new Object();

    /**
     * The ID of the detection request message.
     */
    private String detectionRequestId;
    /**
     * The ID of the initialization request message.
     */
    private String initRequestId;
    /**
     * The region code which is used in the initialization request.
     */
    private String regionCode;
    /**
     * The timeout for the Bluetooth detection in seconds.
     */
    private int timeoutSeconds;
    /**
     * The executor for the Bluetooth connection timeout task.
     */
    private ScheduledExecutorService timeoutExecutor;

    /**
     * The info received with the initialization response.
     * It contains the customer id and the protocol version.
     */
    private IviInfo iviInfo;

    /**
     * The Wi-Fi connection type in use.
     */
    private WifiConnectionType wifiConnectionType;

    /**
     * The version specific message protocol factory in use.
     */
    private MessageFactory messageProtocol;

    /**
     * The WLAN state callback for the corresponding message ID.
     */
    private Map<String, WifiStateCallback> wifiStateCallbacks = new HashMap<>();

    /**
     * The Wi-Fi connection callback corresponding to the Wi-Fi connection message ID.
     */
    private Map<String, WifiConnectionCallback> wifiConnectionCallbacks = new HashMap<>();

    /**
     * The listener for the Bluetooth messages and state.
     */
    private TransportListener bluetoothListener = new TransportListener() {
        @Override
        public void onStateChanged(final BluetoothConnectionState state, final TransportError error) {
            synchronized (stateLock) {
                // The error code is sent to the IVI only when the translated reason is UNKNOWN.
                // Other disconnect reasons close without one.
                final BluetoothCloseReason closeReason = StateTranslator.toCloseReason(error);
                final ErrorCode errorCode = closeReason == BluetoothCloseReason.UNKNOWN
                        ? ErrorCode.UNKNOWN : null;
                switch (connectionState) {
                    case INITIALIZED:
                    case DETECTING:
                    case INITIALIZING:
                    case CONNECTED:
                        switch (state) {
                            case DISABLED:
                                // resetConnection runs before setState because it only sets
                                // DISCONNECTED (with the close reason) while the phase is not
                                // DISABLED or NOT_PAIRED. Reversing the order would drop that
                                // DISCONNECTED report, leaving only the bare DISABLED event.
                                resetConnection(BluetoothCloseReason.DISABLED, null);
                                setState(ConnectionPhase.DISABLED, null);
                                break;
                            case NOT_PAIRED:
                                resetConnection(BluetoothCloseReason.NOT_PAIRED, null);
                                setState(ConnectionPhase.NOT_PAIRED, null);
                                break;
                            case DISCONNECTED:
                                resetConnection(closeReason, errorCode);
                                break;
                            default:
                                break; // ignore
                        }
                        break;
                    case CONNECTING:
                        switch (state) {
                            case DISABLED:
                                // Same order as above: reset while the old phase is still set,
                                // then switch to DISABLED or NOT_PAIRED.
                                resetConnection(BluetoothCloseReason.DISABLED, null);
                                setState(ConnectionPhase.DISABLED, null);
                                break;
                            case NOT_PAIRED:
                                resetConnection(BluetoothCloseReason.NOT_PAIRED, null);
                                setState(ConnectionPhase.NOT_PAIRED, null);
                                break;
                            case CONNECTED:
                                setState(ConnectionPhase.CONNECTED, null);
                                // Detection starts on the thread delivering the transport event,
                                // while stateLock is held.
                                startDetection();
                                break;
                            case DISCONNECTED:
                                resetConnection(closeReason, errorCode);
                                break;
                            default:
                                break;   // ignore
                        }
                        break;
                    case DISABLED:
                        switch (state) {
                            case DISCONNECTED:
                                setState(ConnectionPhase.DISCONNECTED, null);
                                break;
                            case NOT_PAIRED:
                                setState(ConnectionPhase.NOT_PAIRED, null);
                                break;
                            default:
                                // DISABLED also comes late from the transport's first state, which
                                // the constructor has already taken.
                                break; // ignore
                        }
                        break;
                    case NOT_PAIRED:
                        switch (state) {
                            case DISABLED:
                                setState(ConnectionPhase.DISABLED, null);
                                break;
                            case DISCONNECTED:
                                setState(ConnectionPhase.DISCONNECTED, null);
                                break;
                            default:
                                break; // ignore
                        }
                        // falls through
                    case DISCONNECTED:
                        // NOT_PAIRED falls through to this switch, so its transport states are
                        // checked twice. Repeating setState does not notify twice. From
                        // NOT_PAIRED, a DISABLED transport sets DISABLED in both switches, and the
                        // second call sees no change in phase or reason.
                        switch (state) {
                            case DISABLED:
                                setState(ConnectionPhase.DISABLED, null);
                                break;
                            case NOT_PAIRED:
                                setState(ConnectionPhase.NOT_PAIRED, null);
                                break;
                            default:
                                break; // ignore
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onMessage(final String message) {
            // Holding stateLock means messages are handled one at a time and never interleave with
            // a state change, a request or the timeout task.
            synchronized (stateLock) {
                logEntry("Incoming message received: " + message);
                switch (connectionState) {
                    case DETECTING:
                        try {
                            // The version-independent parser is used because messageProtocol is
                            // not chosen until the initialization response arrives.
                            final IviMessage resultMessage = MessageFactory.parseIviResponse(message);
                            handleDetectResponse(resultMessage);
                        } catch (final JsonParseException | MessageStructureException exception) {
                            Log.w("BT-Connection", "Received message " + message + " couldn't be parsed", exception);
                            logError("Initialization response couldn't be parsed: " + exception);
                            resetConnection(BluetoothCloseReason.INITIALIZATION_FAILED, ErrorCode.INIT_FAILED);
                        }
                        break;
                    case INITIALIZING:
                        try {
                            final IviMessage resultMessage = MessageFactory.parseInitResponse(message);
                            handleInitResponse(resultMessage);
                        } catch (final JsonParseException | MessageStructureException exception) {
                            Log.w("BT-Connection", "Received message " + message + " couldn't be parsed", exception);
                            logError("Initialization protocol response couldn't be parsed: " + exception);
                            resetConnection(BluetoothCloseReason.INITIALIZATION_FAILED, ErrorCode.INIT_FAILED);
                        }
                        break;
                    case INITIALIZED:
                        try {
                            final IviMessage resultMessage = messageProtocol.parseMessage(message);
                            handleMessage(resultMessage);
                        } catch (final JsonParseException | MessageStructureException exception) {
                            Log.w("BT-Connection", "Received message " + message + " couldn't be parsed", exception);
                            logError("Received message couldn't be parsed: " + exception);
                            // After initialization, an unparsable message ends the connection.
                            resetConnection(BluetoothCloseReason.UNKNOWN, ErrorCode.UNKNOWN);
                        } catch (final UnknownMessageTypeException exception) {
                            Log.w("BT-Connection", "Unknown message type");
                            sendUnknownType(exception.getUnknownType());
                            logError("Received message has an unknown type: " + exception);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Constructor for the BluetoothConnection.
     * @param applicationContext The context of the application.
     * @param iviName            The name of the IVI to search for.
     * @param eventListener      The implementation of the {@link IviEventListener}.
     */
    public BluetoothConnection(final Context applicationContext, final String iviName,
                     final IviEventListener eventListener) {
        Objects.requireNonNull(applicationContext, "Context can't be null.");
        Objects.requireNonNull(iviName, "Ivi device name can't be null.");
        iviListener = eventListener;
        bluetoothTransport = new BluetoothTransport(applicationContext, iviName, bluetoothListener);
        // At construction, only DISABLED and NOT_PAIRED are reported, synchronously on the calling
        // thread. Otherwise the phase stays DISCONNECTED without a notification.
        switch (bluetoothTransport.getState()) {
            case DISABLED:
                setStateAndNotify(ConnectionPhase.DISABLED, null, true);
                break;
            case NOT_PAIRED:
                setStateAndNotify(ConnectionPhase.NOT_PAIRED, null, true);
                break;
            default:
                break; // Don't notify change must be explicitly called
        }
    }

    /**
     * Restarts this instance to be in its default state.
     * @param applicationContext the Application Context.
     */
    public synchronized void restart(final Context applicationContext) {
        Objects.requireNonNull(applicationContext, "Context can't be null.");
        // With no reason, the reset reports DISCONNECTED without a reason and sends only CLOSE.
        // The transport is disposed after that.
        connectionError = null;
        resetConnection((BluetoothCloseReason) null, (ErrorCode) null);
        bluetoothTransport.dispose(applicationContext);
    }

    /**
     * Tries to connect to the Smartphone Interface with the Bluetooth connection.
     * This call is non blocking. The progress of the connection is reported in the
     * {@link IviEventListener#onBluetoothConnectionChanged(BluetoothEvent, BluetoothCloseReason)}.
     * @see #disconnect()
     * @param aRegionCode The region code.
     * @param aTimeout The timeout in seconds to acquire the communication with the IVI after the
     *                 connection has been established.
     * @throws ConnectionInProgressException If connect() is called while a connection request
     *                                       is running.
     * @throws AlreadyConnectedException If connect() is called while there is a established
     *                                   connection.
     * @throws NotPairedException If the current Smartphone isn't paired.
     * @throws BluetoothDisabledException If the Bluetooth is not enabled.
     */
    public synchronized void connect(final String aRegionCode, final int aTimeout)
            throws AlreadyConnectedException, NotPairedException,
            ConnectionInProgressException, BluetoothDisabledException {
        // Locks are always taken in the order this, then stateLock. Transport callbacks take only
        // stateLock.
        Objects.requireNonNull(aRegionCode, "Region code can't be null.");
        if (aTimeout <= 0) {
            throw new IllegalArgumentException("The timeout has to be greater than 0");
        }
        synchronized (stateLock) {
            switch (connectionState) {
                case INITIALIZED:
                    throw new AlreadyConnectedException("There is already a connection established."
                            + " To stop call \"stop()\"");
                case INITIALIZING:
                case DETECTING:
                case CONNECTED:
                case CONNECTING:
                    throw new ConnectionInProgressException("There is already a connection being "
                            + "established. To cancel call \"stop\"");
                case DISCONNECTED:
                    // The timeout is stored here and only used by startDetection, once the
                    // transport reports CONNECTED.
                    timeoutSeconds = aTimeout;
                    startConnection(aRegionCode);
                    break;
                case NOT_PAIRED:
                    throw new NotPairedException("Device is not paired to IVI.");
                case DISABLED:
                    throw new BluetoothDisabledException("Bluetooth is not enabled.");
            }
        }
    }

    /**
     * Finishes the connection with the IVI device.
     */
    public synchronized void disconnect() {
        // Like restart, but the transport is kept.
        connectionError = null;
        resetConnection((BluetoothCloseReason) null, (ErrorCode) null);
    }

    /**
     * Sends the application {@link ConnectionState state} to the Smartphone Interfaces. The
     * application state is transformed into the {@link PhoneWlanState}.
     * @param currentState The current application state.
     *                  The state cannot be null.
     * @throws BluetoothDisabledException If the Bluetooth is disabled.
     * @throws NotPairedException If the Smartphone is not paired.
     * @throws NotConnectedException If there is no established connection to an IVI.
     * @throws MessageCreationException  If the creation of the protocol message failed.
     */
    public synchronized void sendState(final ConnectionState currentState)
            throws BluetoothDisabledException, NotPairedException,
            NotConnectedException, MessageCreationException {
        Objects.requireNonNull(currentState, "State can't be null.");
        synchronized (stateLock) {
            // States without a Wi-Fi mapping are dropped without a message or an error.
            PhoneWlanState wlanState = PhoneWlanState.fromState(currentState);
            if (ensureConnected() && wlanState != null) {
                try {
                    sendMessage(messageProtocol.createPhoneWlanStateNotification(wlanState), false);
                } catch (final UnsupportedMessageException exception) {
                    /*
                     * If the IVI doesn't support this message, the message won't be sent.
                     */
                } catch (final JsonObjectCreationException exception) {
                    Log.w("BT-Connection", "Creating message failed", exception);
                    logError("Outgoing message could not be created" + exception);
                    throw new MessageCreationException("Creating the message failed");
                }
            }
        }
    }

    /**
     * Sends an error message to the Smartphone Interface.
     * @param errorStatus The Error Type to send.
     *                    The Error Type cannot be null.
     * @throws BluetoothDisabledException If the Bluetooth is disabled.
     * @throws NotPairedException If the Smartphone is not paired.
     * @throws NotConnectedException If there is no established connection to an IVI.
     * @throws MessageCreationException  If the creation of the protocol message failed.
     */
    public synchronized void sendError(final ConnectionError errorStatus)
            throws BluetoothDisabledException, NotPairedException, NotConnectedException,
            MessageCreationException {
        Objects.requireNonNull(errorStatus, "Error can't be null.");
        synchronized (stateLock) {
            ErrorCode errorCode = ErrorCode.fromConnectionError(errorStatus);
            // Connection errors without an ErrorCode mapping are dropped silently.
            if (ensureConnected() && errorCode != null) {
                try {
                    sendErrorMessage(errorCode);
                } catch (final InvalidRequestException exception) {
                /*
                 * Error messages which the protocol doesn't support are not sent.
                 */
                } catch (final JsonObjectCreationException exception) {
                    Log.w("BT-Connection", "Creating message failed", exception);
                    logError("Outgoing message could not be created" + exception);
                    throw new MessageCreationException("Creating the message failed");
                }
            }
        }
    }

    /**
     * Asks the Smartphone Interface for its status.
     *
     * @param callback A registered implementation of {@link WifiStateCallback} to retrieve the
     *                 current Wi-Fi state.
     *                 The callback cannot be null.
     * @throws BluetoothDisabledException If the Bluetooth is disabled.
     * @throws NotPairedException If the Smartphone is not paired.
     * @throws NotConnectedException If there is no established connection to an IVI.
     * @throws MessageCreationException  If the creation of the protocol message failed.
     */
    public synchronized void requestWifiState(final WifiStateCallback callback)
            throws BluetoothDisabledException, NotPairedException, NotConnectedException,
            MessageCreationException {
        Objects.requireNonNull(callback, "Callback can't be null.");
        synchronized (stateLock) {
            if (ensureConnected()) {
                try {
                    final IviMessage message = messageProtocol.createPhoneWlanStateRequest();
                    // The callback is registered only after the send succeeds. The response cannot
                    // be handled earlier because onMessage needs stateLock, which is held here.
                    sendMessage(message, false);
                    wifiStateCallbacks.put(message.getId(), callback);
                } catch (final UnsupportedMessageException exception) {
                    // This answer is given synchronously on the caller's thread, unlike real
                    // responses, which are posted to the main looper.
                    callback.onWifiState(IviState.READY);
                    /*
                     * If the protocol doesn't support this call, the callback is answered
                     * with READY and the request is ignored.
                     */
                } catch (final JsonObjectCreationException exception) {
                    Log.w("BT-Connection", "Creating message failed", exception);
                    logError("Outgoing message could not be created" + exception);
                    throw new MessageCreationException("Creating the message failed");
                }
            }
        }
    }

    /**
     * Requests the IVI to start the connection to establish a Wi-Fi connection.
     * The callback which is provided as argument will be called with the
     * corresponding Wi-Fi connection type and the necessary Wi-Fi credentials.
     *
     * @param deviceName The name of this device to display at the IVI.
     * @param callback   An implementation of {@link WifiConnectionCallback}
     *                  to receive the data to establish the Wi-Fi connection to the IVI.
     *                  The callback cannot be null.
     * @throws BluetoothDisabledException If the Bluetooth is disabled.
     * @throws NotPairedException If the Smartphone is not paired.
     * @throws NotConnectedException If there is no established connection to an IVI.
     * @throws InvalidRequestException If the requested action is not valid.
     * @throws MessageCreationException  If the creation of the protocol message failed.
     */
    public synchronized void requestWifiConnection(final String deviceName,
                                      final WifiConnectionCallback callback)
            throws BluetoothDisabledException, NotPairedException, NotConnectedException,
            InvalidRequestException, MessageCreationException {
        Objects.requireNonNull(deviceName, "Own device name can't be null.");
        Objects.requireNonNull(callback, "Callback can't be null.");
        synchronized (stateLock) {
            // Once ensureConnected returns true, wifiConnectionType is set, because INITIALIZED is
            // only entered with it.
            if (ensureConnected() && wifiConnectionType != null) {
                try {
                    if (wifiConnectionType == WifiConnectionType.P2P_PBC) {
                        final IviMessage message = messageProtocol
                                .createP2pPbcConnectionRequest(deviceName);
                        sendMessage(message, false);
                        // As with Wi-Fi state requests, the callback is registered after sending,
                        // under the same lock as incoming messages.
                        wifiConnectionCallbacks.put(message.getId(), callback);
                    } else if (wifiConnectionType == WifiConnectionType.P2P_PIN) {
                        final IviMessage message = messageProtocol.createP2pPinConnectionRequest();
                        sendMessage(message, false);
                        wifiConnectionCallbacks.put(message.getId(), callback);
                    } else if (wifiConnectionType == WifiConnectionType.AP_PSK) {
                        final IviMessage message = messageProtocol.createApConnectionRequest();
                        sendMessage(message, false);
                        wifiConnectionCallbacks.put(message.getId(), callback);
                    }
                } catch (final UnsupportedMessageException exception) {
                    // Here an unsupported message is reported to the caller, unlike for Wi-Fi
                    // state requests.
                    throw new InvalidRequestException("Requesting a wifi connection is not supported");
                } catch (final JsonObjectCreationException exception) {
                    Log.w("BT-Connection", "Creating message failed", exception);
                    logError("Outgoing message could not be created" + exception);
                    throw new MessageCreationException("Creating the message failed");
                }
            }
        }
    }

    /**
     * Returns the IVI info contained in the initialization response of the IVI.
     * @return The info sent during the initialization.
     * @throws NotConnectedException If there is no established connection to an IVI.
     * @throws NotPairedException If the Smartphone is not paired.
     * @throws BluetoothDisabledException If the Bluetooth is disabled.
     */
    public IviInfo getIviInfo()
            throws NotConnectedException, NotPairedException, BluetoothDisabledException {
        synchronized (stateLock) {
            if (ensureConnected()) {
                return iviInfo;
            } else {
                return null;
            }
        }
    }

    /**
     * Checks whether there is an established connection to IVI or not.
     *
     * @return <i>true</i> if there already is a connection established to the IVI.
     * @throws NotConnectedException If there is no connection established.
     * @throws BluetoothDisabledException If the Bluetooth is disabled.
     * @throws NotPairedException If the Smartphone isn't paired to an IVI.
     */
    private boolean ensureConnected()
            throws NotConnectedException, BluetoothDisabledException, NotPairedException {
        // Only INITIALIZED yields true. Every other listed phase throws the exception matching its
        // cause.
        synchronized (stateLock) {
            switch (connectionState) {
                case INITIALIZED:
                    return true;
                case INITIALIZING:
                case DETECTING:
                case CONNECTED:
                case CONNECTING:
                case DISCONNECTED:
                    throw new NotConnectedException("There is no connection to an IVI."
                            + " Call \"initBtConnection()\" first.");
                case NOT_PAIRED:
                    throw new NotPairedException("Device is not paired to IVI.");
                case DISABLED:
                    throw new BluetoothDisabledException("Bluetooth is not enabled.");
            }
            return false;
        }
    }

    /**
     * Tries to send the specified {@link ErrorCode error} to the IVI.
     *
     * @param error The error to send.
     * @throws NotConnectedException If there is no established connection to an IVI.
     * @throws BluetoothDisabledException If the Bluetooth is disabled.
     * @throws NotPairedException If the Smartphone isn't paired to an IVI.
     * @throws InvalidRequestException If the requested action isn't supported.
     * @throws JsonObjectCreationException The message couldn't be created.
     */
    private void sendErrorMessage(final ErrorCode error) throws NotConnectedException,
            BluetoothDisabledException, NotPairedException, InvalidRequestException,
            JsonObjectCreationException {
        try {
            // messageProtocol is null before initialization and after a reset, so errors cannot be
            // sent then.
            if (messageProtocol != null) {
                // Error messages are the only ones passed to the transport with useInitProtocol
                // set to true.
                sendMessage(messageProtocol.createPhoneErrorNotification(error), true);
            } else {
                logError("Not initialized yet, " + error + " can't be sent.");
            }
        } catch (final UnsupportedMessageException exception) {
            throw new InvalidRequestException("Sending the Error is not supported");
        }
    }

    /**
     * Method to send the given {@link PhoneWlanState aWlanState} to the IVI insofar the
     * IVI supports this operation.
     * @param messageId The id of the request message.
     * @param aWlanState The Wi-Fi state to report.
     */
    private void sendPhoneState(final String messageId, final PhoneWlanState aWlanState) {
        try {
            sendMessage(messageProtocol.createPhoneWlanStateResponse(messageId, aWlanState), false);
        } catch (final UnsupportedMessageException exception) {
            logEntry("PhoneWlanState not supported by protocol");
        } catch (final JsonObjectCreationException exception) {
            Log.w("BT-Connection", "Creating message failed", exception);
            logError("Outgoing message could not be created" + exception);
            resetConnection(BluetoothCloseReason.UNKNOWN, ErrorCode.INTERNAL);
        } catch (final BluetoothDisabledException | NotPairedException | NotConnectedException exception) {
            Log.w("BT-Connection", "Sending phone state message failed.", exception);
            logError("Sending phone state message failed: " + exception);
        }
    }

    /**
     * Sends an UnknownType notification to the IVI insofar the Protocol supports this
     * operation.
     * @param aMessageType The message type of the unknown message.
     */
    private void sendUnknownType(final String aMessageType) {
        try {
            sendMessage(messageProtocol.createPhoneUnknownTypeNotification(aMessageType), false);
        } catch (final UnsupportedMessageException exception) {
            logEntry("UnknownType message not supported by protocol");
        } catch (final JsonObjectCreationException exception) {
            Log.w("BT-Connection", "Creating message failed", exception);
            logError("Outgoing message could not be created" + exception);
            resetConnection(BluetoothCloseReason.UNKNOWN, ErrorCode.INTERNAL);
        } catch (final BluetoothDisabledException | NotPairedException | NotConnectedException exception) {
            Log.w("BT-Connection", "Sending unknown type message failed.", exception);
            logError("Sending unknown type message failed: " + exception);
        }
    }

    private void sendMessage(final IviMessage message, final boolean useInitProtocol)
            throws BluetoothDisabledException, NotPairedException,
            NotConnectedException, JsonObjectCreationException {
        // This requires messageProtocol to be set. Callers reach it only after initialization or
        // behind a null check.
        final String serializedMessage = messageProtocol.serialize(message);
        bluetoothTransport.send(serializedMessage, useInitProtocol);
        // A message is logged only after the transport accepted it, because send failures throw
        // before this line.
        logEntry("Outgoing message send: " + serializedMessage);
    }

    /**
     * Handles the incoming message for the protocol or the callbacks.
     * @param iviMessage The message to handle.
     */
    private void handleMessage(final IviMessage iviMessage) {
        switch (iviMessage.getType()) {
            case IVI_UNKNOWN_TYPE_NOTIFICATION:
                final String unknownType = getMessageString(iviMessage,
                        MessageField.UNKNOWN_TYPE);
                Log.w("BT-Connection", "Received 'UnknownType' Notification for: "
                        + unknownType);
                logEntry("Received unknown type notification for: " + unknownType);
                break;
            case IVI_UNKNOWN_MESSAGE:
                final String unknownVersion = getMessageString(iviMessage,
                        MessageField.V2_UNKNOWN_VERSION);
                final String unknownMessage = getMessageString(iviMessage,
                        MessageField.UNKNOWN_TYPE);
                final String reason = getMessageString(iviMessage, MessageField.V2_REASON);
                logEntry("Received unknown version (" + unknownVersion + ") or ("
                        + unknownMessage + ") because of " + reason);
                break;
            case IVI_ERROR_NOTIFICATION:
                final String message = getMessageString(iviMessage, MessageField.IVI_ERROR);
                if (message != null) {
                    handleErrorNotification(message);
                }
                break;
            case IVI_WLAN_STATE_REQUEST:
                handleWlanStateRequest(iviMessage.getId());
                break;
            case IVI_WLAN_STATE_RESPONSE:
                final String wlanState = getMessageString(iviMessage, MessageField.IVI_WLAN_STATE);
                if (wlanState != null) {
                    dispatchWlanState(iviMessage.getId(), wlanState);
                }
                break;
            case IVI_WLAN_STATE_NOTIFICATION:
                final String wlanStateNotification = getMessageString(
                        iviMessage, MessageField.IVI_WLAN_STATE);
                if (wlanStateNotification != null) {
                    dispatchWlanStateNotification(wlanStateNotification);
                }
                break;
            case IVI_WLAN_P2P_PIN_CONNECTION_RESPONSE:
                // The response type must match the connection type chosen at initialization. A
                // mismatch ends the connection.
                if (wifiConnectionType == WifiConnectionType.P2P_PIN) {
                    handleWlanConnectionResponse(iviMessage);
                } else {
                    Log.w("BT-Connection", "Wifi Response doesn't match");
                    logError("Wi-Fi Connection type P2P PIN doesn't match the initialization.");
                    resetConnection(BluetoothCloseReason.UNKNOWN, ErrorCode.UNKNOWN);
                }
                break;
            case IVI_WLAN_P2P_PBC_CONNECTION_RESPONSE:
                if (wifiConnectionType == WifiConnectionType.P2P_PBC) {
                    handleWlanConnectionResponse(iviMessage);
                } else {
                    Log.w("BT-Connection", "Wifi Response doesn't match");
                    logError("Wi-Fi Connection type P2P PBC doesn't match the initialization.");
                    resetConnection(BluetoothCloseReason.UNKNOWN, ErrorCode.UNKNOWN);
                }
                break;
            case IVI_WLAN_AP_CONNECTION_RESPONSE:
                if (wifiConnectionType == WifiConnectionType.AP_PSK) {
                    handleWlanConnectionResponse(iviMessage);
                } else {
                    Log.w("BT-Connection", "Wifi Response doesn't match");
                    logError("Wi-Fi Connection type AP doesn't match the initialization.");
                    resetConnection(BluetoothCloseReason.UNKNOWN, ErrorCode.UNKNOWN);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Searches for a field in the specified message and returns its value if the field exists
     * and has the correct type of a String.
     * @param message   The message in which the field is searched.
     * @param fieldType The type of the field to search.
     * @return The String value of the field or <i>null</i> if the field isn't in the message or has
     *        another class type.
     */
    private String getMessageString(final IviMessage message, final MessageField fieldType) {
        // A field with a non-String value is treated the same as a missing field.
        final Object messageValue = message.getPayload().get(fieldType.getName());
        if (messageValue instanceof String) {
            return (String) messageValue;
        }
        return null;
    }

    /**
     * Handles a Wi-Fi state request. After the request is received the application is asked for
     * its state. If the application state could be matched to a Wi-Fi state a response
     * will be sent.
     *
     * @param messageId The ID of the request message.
     */
    private void handleWlanStateRequest(final String messageId) {
        // The application state is read on the main thread. The reply carries the request's ID.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PhoneWlanState phoneWlanState = PhoneWlanState.fromState(iviListener.onPhoneWlanStateRequest());
                if (phoneWlanState != null) {
                    synchronized (stateLock) {
                        if (messageProtocol != null) {
                            sendPhoneState(messageId, phoneWlanState);
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles the incoming Wi-Fi connection response. If the message matches the ID of a
     * callback, this one will be called with the Wi-Fi response data.
     *
     * @param message The message to handle.
     */
    private void handleWlanConnectionResponse(final IviMessage message) {
        final WifiConnectionCallback callback = wifiConnectionCallbacks.get(message.getId());
        // The callback is removed before dispatch, so each request is answered at most once.
        // Responses with an unknown ID are dropped.
        wifiConnectionCallbacks.remove(message.getId());
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    switch (message.getType()) {
                        case IVI_WLAN_P2P_PBC_CONNECTION_RESPONSE:
                            final String deviceName = getMessageString(message,
                                    MessageField.DEVICE_NAME);
                            // If a required field is missing, the callback is never called for
                            // this request.
                            if (deviceName != null) {
                                callback.onP2pPbcConnection(deviceName);
                            }
                            break;
                        case IVI_WLAN_P2P_PIN_CONNECTION_RESPONSE:
                            final String p2pDeviceName = getMessageString(message,
                                    MessageField.DEVICE_NAME);
                            final String p2pFrequencyBand = getMessageString(message,
                                    MessageField.FREQUENCY_BAND);
                            final String pin = getMessageString(message, MessageField.PIN);
                            if (p2pDeviceName != null && p2pFrequencyBand != null && pin != null) {
                                callback.onP2pPinConnection(p2pDeviceName, p2pFrequencyBand, pin);
                            }
                            break;
                        case IVI_WLAN_AP_CONNECTION_RESPONSE:
                            final String ssid = getMessageString(message, MessageField.SSID);
                            final String apFrequencyBand = getMessageString(message,
                                    MessageField.FREQUENCY_BAND);
                            final String password = getMessageString(message, MessageField.PASSWORD);
                            if (ssid != null && apFrequencyBand != null && password != null) {
                                callback.onApConnection(ssid, apFrequencyBand, password);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }



    /**
     * Dispatches the incoming WlanState-Response and passes the resulting state to the
     * corresponding callback.
     * @param messageId The ID of the response.
     * @param aStateName The name of the reported state.
     */
    private void dispatchWlanState(final String messageId, final String aStateName) {
        final WifiStateCallback callback = wifiStateCallbacks.get(messageId);
        // The callback is removed even if the state name is unknown. In that case it is never
        // answered.
        wifiStateCallbacks.remove(messageId);
        final WlanState wlanState = WlanState.fromName(aStateName);
        if (callback != null && wlanState != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onWifiState(wlanState.getState());
                }
            });
        }
    }

    /**
     * Dispatches the incoming WlanStateNotification and passes the resulting state to the
     * application.
     * @param aStateName The name of the reported state.
     */
    private void dispatchWlanStateNotification(final String aStateName) {
        WlanState wlanState = WlanState.fromName(aStateName);
        if (wlanState != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    iviListener.onIviWlanStateChanged(wlanState.getState());
                }
            });
        }
    }

    /**
     * Handles the incoming error notification and, if the notification structure is valid, passes
     * the corresponding error to the application or resets the connection with the IVI.
     * @param aErrorName The name of the incoming IVI Error Type.
     */
    private void handleErrorNotification(final String aErrorName) {
        final ErrorNotificationType errorNotificationType = ErrorNotificationType
                .fromName(aErrorName);
        // Unknown error names are ignored.
        if (errorNotificationType != null) {
            switch (errorNotificationType) {
                case INIT_FAILED:
                    synchronized (stateLock) {
                        // INIT_FAILED and CLOSE end the connection without sending an error code
                        // back, though resetConnection still sends CLOSE.
                        resetConnection(BluetoothCloseReason.INITIALIZATION_FAILED, null);
                    }
                    break;
                case CLOSE:
                    resetConnection(BluetoothCloseReason.CLOSE, null);
                    break;
                case UNKNOWN:
                case INTERNAL:
                case NOT_CONNECTED:
                    dispatchError(errorNotificationType);
                    break;
            }
        }
    }

    /**
     * Passes the error to the {@link IviEventListener application}.
     *
     * @param aErrorType The error to dispatch.
     */
    private void dispatchError(final ErrorNotificationType aErrorType) {
        final IviErrorCode error = aErrorType.getErrorCode();
        // Error types without an IviErrorCode are not passed to the application.
        if (error != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    iviListener.onIviErrorNotification(error);
                }
            });
        }
    }

    private void logEntry(final String message) {
        log("ENTRY", message);
    }

    private void logError(final String message) {
        log("ERROR", message);
    }

    private void log(final String type, final String message) {
        // Nothing is logged while logger is null.
        if (logger != null) {
            Calendar calendar = Calendar.getInstance();
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe,
            // and this is called from the transport, timeout and main threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZZZZZ", Locale.getDefault());
            logger.log(sdf.format(calendar.getTime()), type, message);
        }
    }

    /**
     * Start the connection and keep the region code for the initialization request.
     * @param aRegionCode      The region code.
     *                        The region code cannot be null.
     * @throws BluetoothDisabledException If the Bluetooth is disabled.
     * @throws NotPairedException If the Smartphone is not paired.
     * @throws ConnectionInProgressException If there is already a connection in progress.
     * @throws AlreadyConnectedException If there is already a connection established.
     */
    private void startConnection(final String aRegionCode)
            throws AlreadyConnectedException, NotPairedException,
            ConnectionInProgressException, BluetoothDisabledException {
        this.regionCode = aRegionCode;
        connectionError = null;
        // CONNECTING is set before the transport connects, so a CONNECTED report is handled in the
        // CONNECTING branch and starts detection.
        setState(ConnectionPhase.CONNECTING, null);
        bluetoothTransport.connect();
    }

    /**
     * Resets and closes the connection. This method sends an optional error message to the IVI and
     * closes the Bluetooth connection.
     *
     * @param oldConnectionError The reason reported with the disconnected state.
     * @param errorMessage       The optional error to send.
     */
    private void resetConnection(final BluetoothCloseReason oldConnectionError,
                                 final ErrorCode errorMessage) {
        synchronized (stateLock) {
            wifiStateCallbacks.clear();
            wifiConnectionCallbacks.clear();
            if (timeoutExecutor != null) {
                // A timeout task that has already started blocks on stateLock and then finds a
                // phase other than DETECTING or INITIALIZING, so it does nothing. Calling
                // shutdownNow on an executor already shut down has no effect.
                timeoutExecutor.shutdownNow();
            }
            regionCode = null;
            detectionRequestId = null;
            initRequestId = null;
            iviInfo = null;
            wifiConnectionType = null;
            // DISABLED and NOT_PAIRED are kept, so a reset never replaces them with DISCONNECTED.
            if (connectionState != ConnectionPhase.DISABLED
                    && connectionState != ConnectionPhase.NOT_PAIRED) {
                setState(ConnectionPhase.DISCONNECTED, oldConnectionError);
            }
            // The error and CLOSE messages are sent after the phase is already DISCONNECTED.
            // sendErrorMessage only checks that messageProtocol exists, so before initialization
            // both are only logged.
            if (errorMessage != null) {
                try {
                    sendErrorMessage(errorMessage);
                } catch (final NotConnectedException | BluetoothDisabledException
                        | NotPairedException | InvalidRequestException
                        | JsonObjectCreationException exception) {
                    Log.w("BT-Connection", "Sending \"" + oldConnectionError
                            + "\" to IVI failed.", exception);
                    logError("Sending \"" + oldConnectionError + "\" failed " + exception);
                }
            }
            // CLOSE is always attempted after the optional error, including for disconnect() and
            // restart(), which pass no error.
            try {
                sendErrorMessage(ErrorCode.CLOSE);
            } catch (final NotConnectedException | BluetoothDisabledException
                    | NotPairedException | InvalidRequestException
                    | JsonObjectCreationException exception) {
                Log.w("BT-Connection", "Sending \"" + ErrorCode.CLOSE.getName()
                        + "\" to IVI failed.", exception);
                logError("Sending \"" + ErrorCode.CLOSE.getName() + "\" failed " + exception);
            }
            // messageProtocol is cleared only after the sends above, because sendErrorMessage
            // needs it. The transport is disconnected last so those messages can still go out.
            messageProtocol = null;
            bluetoothTransport.disconnect();
        }
    }

    /**
     * Start the Bluetooth detection for the Smartphone Interface and schedules the
     * connection timeout.
     */
    private void startDetection() {
        try {
            detectionRequestId = UUID.randomUUID().toString();
            String detectionRequest = MessageFactory.createDetectRequest(detectionRequestId);
            // DETECTING is set before the request goes out so the reply is parsed by the DETECTING
            // branch of onMessage. The executor is created afterwards, but no message can be
            // handled in between because the caller holds stateLock.
            setState(ConnectionPhase.DETECTING, null);
            timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
            // Example: with timeoutSeconds 10, a connection not yet INITIALIZED 10 seconds after
            // this point is reset with TIMEOUT, and INIT_FAILED is sent.
            timeoutExecutor.schedule(new ConnectionTimeoutTask(), timeoutSeconds, TimeUnit.SECONDS);
            bluetoothTransport.send(detectionRequest, false);
            logEntry("Outgoing message send: " + detectionRequest);
        } catch (final BluetoothDisabledException | NotPairedException | NotConnectedException exception) {
            Log.w("BT-Connection", "Connection Detection Failed.", exception);
            logError("Sending the detection request failed: " + exception);
        } catch (final JsonObjectCreationException exception) {
            Log.w("BT-Connection", "Connection Detection Failed.", exception);
            logError("Sending the detection request failed: " + exception);
            resetConnection(BluetoothCloseReason.INITIALIZATION_FAILED, ErrorCode.INIT_FAILED);
        }
    }

    /**
     * Sends the initialization request with the region code to the IVI.
     */
    private void startInitialization() {
        try {
            initRequestId = UUID.randomUUID().toString();
            String initRequest = MessageFactory.createInitRequest(initRequestId,
                    regionCode);
            // No new timeout is scheduled. The one from startDetection keeps running until
            // handleInitResponse or resetConnection stops it.
            setState(ConnectionPhase.INITIALIZING, null);
            bluetoothTransport.send(initRequest, false);
            logEntry("Outgoing message send: " + initRequest);
        } catch (final BluetoothDisabledException | NotPairedException | NotConnectedException exception) {
            Log.w("BT-Connection", "Connection Initialization Failed.", exception);
            logError("Sending the initialization request failed: " + exception);
        } catch (final JsonObjectCreationException exception) {
            Log.w("BT-Connection", "Connection Initialization Failed.", exception);
            logError("Sending the initialization request failed: " + exception);
            resetConnection(BluetoothCloseReason.INITIALIZATION_FAILED, ErrorCode.INIT_FAILED);
        }
    }

    /**
     * Handles the response received during the detection. A detection response has to be
     * answered with the initialization request, an initialization response is handled directly.
     *
     * @param message The message to handle.
     */
    private void handleDetectResponse(IviMessage message) {
        if (message.getType() == MessageType.IVI_DETECT_RESPONSE) {
            // A detection response with a foreign ID ends the attempt instead of being ignored.
            if (message.getId().equals(detectionRequestId)) {
                startInitialization();
            } else {
                resetConnection(BluetoothCloseReason.INITIALIZATION_FAILED, ErrorCode.INIT_FAILED);
                logError("Detection failed. Request ID doesn't match response");
            }
        } else if (message.getType() == MessageType.IVI_INIT_RESPONSE) {
            // The IVI may answer the detection request directly with an initialization response.
            // It is then handled as if the initialization request had been sent.
            handleInitResponse(message);
        } else {
            resetConnection(BluetoothCloseReason.INITIALIZATION_FAILED, ErrorCode.INIT_FAILED);
            logError("Initialization failed. " + MessageType.IVI_UNKNOWN_TYPE_NOTIFICATION.getName()
                    + " doesn't contain the correct value for the detection or initialization");
        }
    }

    /**
     * Handles the responses for the initialization request which is sent by this device. It sets the
     * protocol version, the Wi-Fi connection type and the IVI info. After this step the connection
     * is initialized.
     * @param message The message to handle.
     */
    private void handleInitResponse(final IviMessage message) {
        if (message.getType() == MessageType.IVI_INIT_RESPONSE) {
            // This cancels the single timeout from startDetection, which covers detection and
            // initialization together. timeoutExecutor is set here because DETECTING and
            // INITIALIZING are only entered through startDetection.
            timeoutExecutor.shutdownNow();
            // -1 stands for a missing or non-Integer version and always ends in the
            // unsupported-version branch.
            int version = -1;
            Object supportedVersion = message.getPayload().get(MessageField.VERSION.getName());
            if (supportedVersion instanceof Integer) {
                version = (Integer) supportedVersion;
            }
            String wifiType = getMessageString(message,
                    MessageField.CONNECTION_TYPE);
            String wifiSecurity = getMessageString(message,
                    MessageField.AUTHENTICATION_TYPE);
            // Both fields are needed. If either is missing, wifiConnectionType stays null and
            // initialization fails.
            if (wifiType != null && wifiSecurity != null) {
                wifiConnectionType = WifiConnectionType.fromValues(wifiType, wifiSecurity);
            }
            String customerId = getMessageString(message,
                    MessageField.CUSTOMER_ID);
            // A missing customer ID takes precedence over unsupported Wi-Fi options in the
            // reported reason.
            if (wifiConnectionType != null && customerId != null) {
                if (version == 3) {
                    // Only a version 3 response has to echo initRequestId. A version 2 response is
                    // accepted without an ID check.
                    if (message.getId().equals(initRequestId)) {
                        iviInfo = new IviInfo(customerId, IviInfo.ProtocolVersion.V3);
                        messageProtocol = new V3MessageFactory();
                        // INITIALIZED is entered only with wifiConnectionType, iviInfo and
                        // messageProtocol all set. The request methods rely on this after
                        // ensureConnected returns true.
                        setState(ConnectionPhase.INITIALIZED, null);
                    } else {
                        resetConnection(BluetoothCloseReason.INITIALIZATION_FAILED,
                                ErrorCode.INIT_FAILED);
                        logError("Initialization failed. Request ID doesn't match response");
                    }
                } else if (version == 2) {
                    iviInfo = new IviInfo(customerId, IviInfo.ProtocolVersion.V2);
                    messageProtocol = new V2MessageFactory();
                    setState(ConnectionPhase.INITIALIZED, null);
                } else {
                    resetConnection(BluetoothCloseReason.UNSUPPORTED_PROTOCOL_VERSION,
                            ErrorCode.UNSUPPORTED_VERSION);
                    logError("Initialization failed. Protocol version: " + version + " not supported");
                }
            } else if (customerId == null) {
                resetConnection(BluetoothCloseReason.INITIALIZATION_FAILED, ErrorCode.INIT_FAILED);
                logError("Initialization failed. No customer ID received.");
            } else {
                resetConnection(BluetoothCloseReason.UNSUPPORTED_CONNECTION_OPTIONS, ErrorCode.INIT_FAILED);
                logError("Initialization failed. Wi-Fi connection: " + wifiType + ", " + wifiSecurity
                        + " not supported");
            }
        } else {
            resetConnection(BluetoothCloseReason.INITIALIZATION_FAILED, ErrorCode.INIT_FAILED);
            logError("Initialization failed. " + MessageType.IVI_UNKNOWN_TYPE_NOTIFICATION.getName()
                    + " doesn't contain the correct value for the detection or initialization");
        }
    }

    private class ConnectionTimeoutTask implements Runnable {

        @Override
        public void run() {
            synchronized (stateLock) {
                // The timeout may fire after initialization has finished. It only acts while
                // detection or initialization is still running.
                switch (connectionState) {
                    case DETECTING:
                    case INITIALIZING:
                        resetConnection(BluetoothCloseReason.TIMEOUT, ErrorCode.INIT_FAILED);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setState(final ConnectionPhase newState, final BluetoothCloseReason newError) {
        // Unforced changes are always delivered by posting to the main looper.
        setStateAndNotify(newState, newError, false);
    }

    private void setStateAndNotify(final ConnectionPhase newState,
                                   final BluetoothCloseReason newError, final boolean forceNotify) {
        synchronized (stateLock) {
            final ConnectionPhase oldState = connectionState;
            final BluetoothCloseReason oldError = connectionError;
            connectionState = newState;
            connectionError = newError;
            // Listeners are told when the phase changes, when the reason changes, or when forced.
            if (oldState != newState || oldError != newError || forceNotify) {
                notifyStateChange(oldState, newState, oldError, newError, forceNotify);
            }
        }
    }

    private void notifyStateChange(final ConnectionPhase oldState, final ConnectionPhase newState,
                                   final BluetoothCloseReason oldError, final BluetoothCloseReason newError,
                                   final boolean forceNotify) {
        final BluetoothEvent oldEvent = StateTranslator.toConnectionEvent(oldState);
        final BluetoothEvent event = StateTranslator.toConnectionEvent(newState);
        // Several phases can map to the same event. A move between them with an unchanged reason
        // is not reported, and phases with no event are never reported.
        if (event != null && (oldEvent != event || oldError != newError || forceNotify)) {
            // Forced notifications, used only by the constructor, reach the listener synchronously
            // on the calling thread. All others are posted to the main looper. They therefore run
            // after stateLock is released, in the order the changes happened.
            if (forceNotify) {
                iviListener.onBluetoothConnectionChanged(event, newError);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        iviListener.onBluetoothConnectionChanged(event, newError);
                    }
                });
            }
        }
    }
}
