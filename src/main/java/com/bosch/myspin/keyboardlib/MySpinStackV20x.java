/*
 * Implements the phone side of a 2.0.x protocol session with a connected vehicle client. Outgoing
 * requests become packet objects that are queued for writing, and incoming packets are dispatched
 * to handlers that forward their values to the inherited event delegate. The state machine built
 * in the constructor reads from the connection and calls back into this class: first with
 * init-phase packets, then onRuntimeBegin with the negotiated client data, then runtime packets,
 * and finally onRuntimeEnd. Every send passes through transmitPacket, which posts the write to the
 * inherited handler so writes keep call order, and only sendOemData waits for its write. The
 * client data and the settings language are shared state: the client data is held between
 * onRuntimeBegin and onRuntimeEnd and gates phone call and navigation requests, while the language
 * comes from client settings and is used when building the whitelist.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.view.KeyEvent;

import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Actual implementation of a MySpinStack for the 2.0.x protocol versions.
 */
public class MySpinStackV20x extends AbstractMySpinStack implements StateMachineBase.StateListener<Packet2, ClientDataV20x> {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.MySpinProtocol;

    /**
     * These three packets are static, so a single instance of each is shared by every stack of
     * this class and is sent again rather than rebuilt. ignoredStateA is the reply
     * handlePixelFormatRequest sends for a pixel format request.
     */
    private final static IgnoredStateAPacket ignoredStateA = new IgnoredStateAPacket();
    private final static IgnoredStateBPacket ignoredStateB = new IgnoredStateBPacket();
    /**
     * Mutable shared state: setFocusControlState changes its action and sendFocusControlRequest
     * sends whatever action was set last, by any instance, so the setter has to run before the
     * send for the intended action to go out.
     */
    private final static FocusControlStatePacket focusControlState = new FocusControlStatePacket();

    static {
        // Runs once when the class loads, so both ignored-state packets already carry state 1
        // before any instance can send them.
        ignoredStateA.state = 1;
        ignoredStateB.state = 1;
    }

    /**
     * Created in onRuntimeBegin from the session's client data. sendFrame uses it to turn raw
     * image bytes into a frame packet, so frames can be sent only after runtime has begun.
     */
    private FrameStreamWriterV20x imageEncoder;
    /**
     * Set in onRuntimeBegin and cleared in onRuntimeEnd. The phone call and navigation requests,
     * hasNavigationCapability and the client part of the bundle all check it for null first.
     */
    private ClientDataV20x clientData;
    /**
     * Prepares whitelist and icon payloads and runs icon request tasks on its own handler.
     * onRuntimeBegin initializes that handler and onRuntimeEnd cancels its dispatched tasks.
     */
    private final DeepHmiManager appDataManager = new DeepHmiManager();

    /**
     * Four parallel buffers are reused for every multi-touch packet. Slot i of each array holds
     * the id, x, y and state of the same touch point, and each array has ten slots.
     */
    private final int[] touchIds = new int[10];
    private final int[] touchXs = new int[10];
    private final int[] touchYs = new int[10];
    private final int[] touchStates = new int[10];

    /**
     * Client language, null until a client settings packet arrives in either phase. sendWhitelist
     * passes it to the app data manager when preparing entries.
     */
    private String language;

    /**
     * Construct a stack.
     *
     * @param listener   connectionListener which is to be notified about connect and
     *                   disconnect states
     * @param protocolVersion the protocol version which was negotiated during handshake
     * @param connection the connection instance
     */
    public MySpinStackV20x(final MySpinHandshakeStack.StackListener listener, ClientProtocolVersion protocolVersion,
                           StackConnection connection) {
        super(listener, protocolVersion);
        // Only version codes 200 to 209 are accepted, so 205 passes while 199 and 210 are
        // rejected. A null version is rejected before any getter is called on it.
        if ((protocolVersion == null) || (protocolVersion.getVersionCode() < 200) || (protocolVersion.getVersionCode() >= 210)) {
            throw new IllegalArgumentException("This stack supports only 2.0.x protocol version!");
        }
        language = null;

        try {
            // The state machine takes this stack as its listener, so the init, runtime and error
            // callbacks below are driven by the packets it parses.
            stateMachine = new MySpinStateMachineV20x(this);
            // Transition messages are routed through sendPacket, so they join the same ordered
            // write queue as all other outgoing packets instead of writing to the connection
            // directly.
            TransitionHandler.TransitionSender<AppTransitionMessageV20x> transitionSender = new TransitionHandler.TransitionSender<AppTransitionMessageV20x>() {
                @Override
                public void send(AppTransitionMessageV20x statePacket) {
                    sendPacket(statePacket);
                }
            };
            transitionHandler = new TransitionHandlerV20x(transitionSender);
            this.connection = connection;
            // Registering the state machine as the connection's reader makes it consume what the
            // connection reads, using the inherited readTimeout.
            this.connection.registerReader(stateMachine, readTimeout);
        } catch (MySpinException e) {
            MySpinLogger.e(logCategory, "MySpinStackV20x/Can't construct MySpinStackV20x", e);
        }
        transitionHandler.register(this);
    }

    @Override
    public void sendFrame(byte[] imageStream, int imageStreamSize) {
        // A null stream is logged and nothing is sent. Otherwise the encoder builds a frame packet
        // from the stream and its given size, and the packet is queued like any other.
        if (imageStream != null) {
            sendPacket(imageEncoder.setFrame(imageStream, imageStreamSize));
        } else {
            MySpinLogger.e(logCategory, "MySpinStackV20x/Attempted bitmap send went wrong due to a null stream.");
        }
    }

    @Override
    public void sendBluetoothInformation(String arbitraryText) {
        MySpinLogger.d(logCategory, "MySpinStackV20x/sendBluetoothInformation(" + arbitraryText + ")");
        // SystemInfoPacket type 1 with info flag 1 carries this text. The time methods below use
        // type 2 with flags 4 and 6 on the same packet class.
        SystemInfoPacket packet = new SystemInfoPacket();
        packet.type = 1;
        packet.infoFlag.value = 1;
        StringField stringfield = new StringField(arbitraryText);
        // The string field is serialized into an in-memory buffer through DataWriter, and the
        // bytes in that buffer become the payload.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(byteArrayOutputStream);
        // The array preallocated at the field's size stays as the payload if the write throws, so
        // the length computed below can still be read.
        packet.payload = new byte[stringfield.getSize()];
        try {
            stringfield.write(writer);
            packet.payload = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            writer.close();
        } catch (IOException e) {
            MySpinLogger.e(logCategory, "MySpinStackV20x/error while creating bluetooth information packet", e);
        }
        // The length is taken from the final payload array, so it always matches the bytes placed
        // in the packet.
        packet.length = new LengthField(packet.payload.length);
        sendPacket(packet);
    }

    @Override
    public void initiatePhoneCall(final String phoneNumber, final String callerName) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/initiatePhoneCall(" + phoneNumber + ", " + callerName + ")");
        // Nothing is sent outside a runtime session, when clientData is null. If the client lacks
        // the phone call capability, only a warning is logged.
        if (clientData != null) {
            if (clientData.supportsInitiatePhoneCall()) {
                PhoneCallPacket packet = new PhoneCallPacket();
                packet.phoneNumber = new StringField(phoneNumber);
                packet.callerName = new StringField(callerName);
                sendPacket(packet);
            } else {
                MySpinLogger.w(logCategory, "MySpinStackV20x/Connected mySPIN client has no _InitiatePhoneCall_ capability!");
            }
        }
    }

    @Override
    public void sendVoiceControlRequest(int sessionType) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendVoiceControlRequest(" + sessionType + ")");
        // Request and resign use the same packet type, and only the value differs, being the
        // session type here and the reason in sendVoiceControlResign.
        VoiceControlPacket packet = new VoiceControlPacket();
        packet.value = sessionType;
        sendPacket(packet);
    }

    @Override
    public void sendVoiceControlResign(int reason) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendVoiceControlResign(" + reason + ")");
        VoiceControlPacket packet = new VoiceControlPacket();
        packet.value = reason;
        sendPacket(packet);
    }

    /**
     * Only the container keys are sent. The same list is also rendered into the log line through
     * VehicleDataManager.
     */
    private void sendVehicleDataFilterInternal(ArrayList<VehicleDataContainer> vehicleDataContainerList) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendVehicleDataFilterInternal" +
                VehicleDataManager.containerListToString(vehicleDataContainerList));
        // An empty list gives a key array of length 0 and a count of 0, and the packet is still
        // sent.
        VehicleDataFilterPacket packet = new VehicleDataFilterPacket();
        int[] keys = new int[vehicleDataContainerList.size()];
        for (int i = 0; i < keys.length; i++) {
            // Each long key is narrowed to int and keeps its low 32 bits, so 4294967295L goes out
            // as -1. handleTimestampedData masks incoming keys back to that unsigned range.
            keys[i] = (int) vehicleDataContainerList.get(i).getKey();
        }
        packet.keys = keys;
        packet.count.setValue(keys.length);
        sendPacket(packet);
    }

    @Override
    public void sendAudioFocusRequest(int requestID, int requestType, int timeout) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendAudioFocusRequest: requestId: " + requestID);
        // The request has an empty body, shown by its length of 0, and is identified by requestID,
        // which is wrapped in an IntField.
        AudioFocusPacket packet = new AudioFocusPacket();
        packet.requestType = requestType;
        packet.timeout = timeout;
        packet.length = new LengthField(0);
        packet.requestId = new IntField(requestID);
        sendPacket(packet);
    }

    @Override
    public void sendWhitelist(List<PackageInfo> whitelistData, final String packageName) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/onWhitelistRequest");

        // The app data manager filters and formats the entries using the client language. That
        // language is null if no client settings packet has arrived yet.
        List<WhitelistItem> whitelist = appDataManager.prepareWhitelistForHmi(whitelistData, language, packageName);
        WhitelistPacket whitelistEntries = new WhitelistPacket();

        // The count and the array are sized from the prepared list, so an empty list sends a count
        // of 0 and no entries.
        int size = whitelist.size();
        whitelistEntries.count = new IntField(size);
        whitelistEntries.entries = new WhitelistEntry[size];

        for (int i = 0; i < size; i++) {
            WhitelistItem item = whitelist.get(i);

            WhitelistEntry packet = new WhitelistEntry();
            packet.identifier = new StringField(item.getIdentifier());
            packet.displayName = new StringField(item.getDisplayName());
            packet.versionName = new StringField(item.getVersionName());
            packet.vendor = new StringField(item.getVendor());
            packet.index = new IntField(item.getIndex());
            packet.category = item.getCategory();
            packet.state = item.getState();
            // extraData is encoded with the platform default charset by String.getBytes.
            packet.extraData = item.getExtraData().getBytes();

            // The icon is a length-prefixed byte field, and its count is taken from the icon array
            // itself.
            BytesField bytesField = new BytesField();
            bytesField.data = item.getIconData();
            bytesField.length = new CountField(bytesField.data.length);

            packet.icon = bytesField;
            whitelistEntries.entries[i] = packet;
        }

        // All entries are wrapped in one request packet and go out as a single write.
        WhitelistRequestPacket packet = new WhitelistRequestPacket();
        packet.whitelist = whitelistEntries;
        sendPacket(packet);
    }

    @Override
    public void sendIcon(IconData iconData, PackageInfo application) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendIcon");
        // The icon is encoded with the frame compression held in clientData at call time, and
        // handleOverrideCompression can change that compression.
        final int compressionType = clientData.getFrameCompression();
        IconPayload iconPayload = appDataManager.prepareIconForHmi(application, iconData, compressionType);
        IconPacket packet = new IconPacket();
        packet.data = iconPayload.getData();
        packet.dataSize = new IntField(iconPayload.getDataSize());
        packet.format = iconPayload.getFormat();
        packet.identifier = new StringField(iconPayload.getIdentifier());
        packet.iconType = new IntField(iconPayload.getIconType());
        sendPacket(packet);
    }

    @Override
    public void sendAppLaunchStatus(final String appId, AppLaunchStatus status) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendAppLaunchStatus for the app: " + appId + " with the status: " + status);
        AppLaunchPacket packet = new AppLaunchPacket();
        packet.appId = new StringField(appId);
        // The status enum is converted to its raw wire value.
        packet.status = status.getStatus();
        sendPacket(packet);
    }

    @Override
    public void sendLauncherAppState(int state) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendLauncherAppState " + state);
        // State type 4 carries the launcher app state. On the same packet class, phone call begin
        // and end use type 1 and push-to-talk availability uses type 5.
        StatePacket packet = new StatePacket();
        packet.stateType = 4;
        packet.value = new CountField(state);
        sendPacket(packet);
    }

    /**
     * Send packet via connection handler
     *
     * @param packet packet to send via connection handler
     */
    @Override
    public void sendPacket(final Packet2 packet) {
        // Asynchronous: it returns once the write is posted and does not report whether the write
        // succeeded.
        transmitPacket(packet, false);
    }

    private void sendPacketSynchronously(final Packet2 packet) {
        transmitPacket(packet, true);
    }

    /**
     * With a null handler the packet is dropped without a log, and a synchronous caller returns at
     * once. Otherwise the write is posted to the handler, which runs posted runnables one after
     * another, so packets are written in the order they were sent.
     */
    private void transmitPacket(final Packet2 packet, final boolean wait) {
        if (handler != null) {
            // A latch is created on every call, but it is only counted down and awaited when wait
            // is true.
            final CountDownLatch latch = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null connection or a null packet skips the write. The finally block
                        // still releases a waiting caller, so the wait cannot hang on those cases.
                        if ((connection != null) && (packet != null)) {
                            // The packet is serialized and written whole, from offset 0 for
                            // getSize() bytes.
                            connection.write(Packet2.toBytes(packet), 0, packet.getSize());
                        }
                    } catch (IOException e) {
                        // Because this runs inside the posted runnable, a write failure cannot
                        // reach the sender. It is logged and the stack is marked disconnected
                        // instead.
                        MySpinLogger.w(logCategory, "MySpinStackV20x/failed to transmit a packet ", e);
                        setConnected(false);
                    } finally {
                        if (wait) {
                            latch.countDown();
                        }
                    }
                }
            });

            if (wait) {
                try {
                    // Blocks the calling thread until the posted runnable has finished, whether
                    // the write succeeded, failed or was skipped.
                    latch.await();
                } catch (InterruptedException e) {
                    MySpinLogger.w(logCategory, "MySpinStackV20x/failed to transmit a packet synchronously ", e);
                    // The interrupt flag is restored so the caller can still see it. The posted
                    // write may still run afterwards.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void onInitPhaseBegin() {
        MySpinLogger.i(logCategory, "MySpinStackV20x/onInitPhaseBegin");
        // Starts an init-phase timeout of 2000, which stopTimeout in onRuntimeEnd stops. The
        // listener is then told state 1.
        startTimeout(2000);
        connectionListener.onStateChanged(1);
    }

    @Override
    public void onRuntimeBegin(ClientDataV20x clientData) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/onRuntimeBegin - ClientData [" + clientData + "]");
        ignoreClientData(clientData);

        // The icon handler is started at each runtime start, so icon tasks dispatched by
        // handleClientEvent have a thread to run on once runtime packets arrive.
        appDataManager.initializeIconHandler(ThreadFactory.create("mySPIN:IconRequestHandler"));
        this.clientData = clientData;
        // The frame encoder is built from this session's client data. sendFrame depends on it from
        // this point on.
        imageEncoder = new FrameStreamWriterV20x(this.clientData);

        if (eventDelegate != null) {
            // The delegate learns of the runtime start before the clock packets are queued.
            eventDelegate.onRuntimeBegins();
        } else {
            MySpinLogger.w(logCategory, "MySpinStackV20x/onRuntimeBegin: No eventDelegate registered!");
        }

        // Both clock packets are sent at every runtime start, UTC first, then local time.
        sendUtcTime();
        sendLocalTime();
    }

    @Override
    public void onRuntimePacket(Packet2 packet) {
        try {
            // The header type decides both the handler and the cast, so a packet's class has to
            // agree with its header type.
            switch (packet.getHeader().type) {
                case SoftKeyPacket.TYPE:
                    handleSoftKeyEvent((SoftKeyPacket) packet);
                    break;
                case UiVisibilityPacket.TYPE:
                    handleUiVisibility((UiVisibilityPacket) packet);
                    break;
                case MultiTouchPacket.TYPE:
                    handleMultiTouchEvent((MultiTouchPacket) packet);
                    break;
                case PixelFormatPacket.TYPE:
                    handlePixelFormatRequest((PixelFormatPacket) packet);
                    break;
                case OverrideCompressionPacket.TYPE:
                    handleOverrideCompression((OverrideCompressionPacket) packet);
                    break;
                case PingAckPacket.TYPE:
                    handlePingAck((PingAckPacket) packet);
                    break;
                case ClientCustomDataPacket.TYPE:
                    handleClientCustomMessage((ClientCustomDataPacket) packet);
                    break;
                case ClientSettingsPacket.TYPE:
                    handleRuntimeClientSettings((ClientSettingsPacket) packet);
                    break;
                case ClientEventPacket.TYPE:
                    handleClientEvent((ClientEventPacket) packet);
                    break;
                case BluetoothStatusPacket.TYPE:
                    handleBluetoothStatus((BluetoothStatusPacket) packet);
                    break;
                case ClientStatePacket.TYPE:
                    handleClientState((ClientStatePacket) packet);
                    break;
                case PhoneCallStatusPacket.TYPE:
                    handlePhoneCallStatus((PhoneCallStatusPacket) packet);
                    break;
                case VoiceSessionStatusPacket.TYPE:
                    handleVoiceSessionStatus((VoiceSessionStatusPacket) packet);
                    break;
                case VoiceSupportInfoPacket.TYPE:
                    handleVoiceSupportInfo((VoiceSupportInfoPacket) packet);
                    break;
                case PositionInfoPacket.TYPE:
                    handlePositionInformation((PositionInfoPacket) packet);
                    break;
                case TimestampedDataPacket.TYPE:
                    handleTimestampedData((TimestampedDataPacket) packet);
                    break;
                case AudioTypePacket.TYPE:
                    handleRequestAudioType((AudioTypePacket) packet);
                    break;
                case IviResponsePacket.TYPE:
                    handleIviResponse((IviResponsePacket) packet);
                    break;
                case RequestPacket.TYPE:
                    handleRequestMessage((RequestPacket) packet);
                    break;
                case OemDataPacket.TYPE:
                    handleOemData((OemDataPacket) packet);
                    break;
                // Unknown types are logged and ignored, and the session keeps running.
                default:
                    MySpinLogger.w(logCategory, "MySpinStackV20x/Unhandled packet with type [" + packet.getHeader().type + "] received");
                    break;
            }
        } catch (Exception e) {
            MySpinLogger.e(logCategory, "MySpinStackV20x/Exception occurred on packet handling! [" + packet.getHeader().type + "] received: ", e);
        }
    }

    @Override
    public void onInitPacketReceived(Packet2 packet) {
        try {
            // During the init phase only client settings and voice support info are handled.
            // Everything else is logged and dropped.
            switch (packet.getHeader().type) {
                case ClientSettingsPacket.TYPE:
                    // Unlike the runtime case, settings received in the init phase only store the
                    // language and do not ask the delegate for a whitelist.
                    final ClientSettingsPacket cSP = (ClientSettingsPacket) packet;
                    handleInitClientSettings(cSP);
                    break;
                case VoiceSupportInfoPacket.TYPE:
                    handleVoiceSupportInfo((VoiceSupportInfoPacket) packet);
                    break;
                default:
                    MySpinLogger.w(logCategory, "MySpinStackV20x/onInitPacketReceivedUnhandled packet with type [" + packet.getHeader().type + "] received");
                    break;
            }
        } catch (Exception e) {
            MySpinLogger.e(logCategory, "MySpinStackV20x/Exception occurred on init packet handling! [" + packet.getHeader().type + "] received: ", e);
        }
    }

    @Override
    public void onRuntimeEnd() {
        MySpinLogger.i(logCategory, "MySpinStackV20x/onRuntimeEnd");
        // Stops the timeout started in onInitPhaseBegin.
        stopTimeout();
        // Clearing clientData turns the phone call and navigation requests into no-ops and makes
        // hasNavigationCapability false. It also leaves the client keys out of the bundle from
        // getMySpinClientDataBundle.
        clientData = null;
        setConnected(false);
        // Icon tasks already dispatched by handleClientEvent are cancelled when the session ends.
        appDataManager.cancelDispatchedIconTasks();
    }

    @Override
    public void onError(final int reason) {
        // Errors from the state machine are only logged, and nothing in this stack changes state.
        MySpinLogger.e(logCategory, "MySpinStackV20x/StateMachine reports an error [" + reason + "]");
    }

    // ---------------------------------------------------------------------------------------------
    // Packet Handling Methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Handle a parsed {@link MultiTouchPacket} and forward it to the {@link ConnectionContext}
     */
    private void handleMultiTouchEvent(final MultiTouchPacket multiTouchPacket) {
        // Touch events are dropped when no delegate is registered.
        if (eventDelegate != null) {
            // The count gives how many leading entries of points are valid, and each one is copied
            // into slot i of the four buffers.
            final int points = multiTouchPacket.touches.count.getValue();
            for (int i = 0; i < points; i++) {
                final TouchPointField touchPoint = multiTouchPacket.touches.points[i];
                touchIds[i] = touchPoint.id.getValue();
                touchXs[i] = touchPoint.x.getValue();
                touchYs[i] = touchPoint.y.getValue();
                // Wire states are shifted down by one, so state 1 is delivered as 0 and state 2 as
                // 1.
                touchStates[i] = touchPoint.state - 1;
            }
            // The clones give the delegate its own arrays, so the next packet's reuse of the
            // buffers cannot change what it received. Slots at or past points keep values from
            // earlier packets, and points tells the delegate how many to read.
            eventDelegate.onTouchEvent(touchStates.clone(), touchXs.clone(), touchYs.clone(), touchIds.clone(), points);
        }
    }

    /**
     * Handle a parsed {@link SoftKeyPacket} and forward it to the {@link ConnectionContext}
     */
    private void handleSoftKeyEvent(final SoftKeyPacket softKeyPacket) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/handleSoftKeyEvent");
        if (eventDelegate != null) {
            // The raw event type and key number are passed on unchanged. getEventTypeString and
            // handleKeyEvent interpret the same values.
            eventDelegate.onKeyEvent(softKeyPacket.eventType, softKeyPacket.keyNumber);
        }
    }

    /**
     * Handle a parsed {@link UiVisibilityPacket} and forward the information to the
     * {@link ConnectionContext}
     */
    private void handleUiVisibility(final UiVisibilityPacket uiVisibilityPacket) {
        if (eventDelegate != null) {
            // While the inherited flag is set, the next visibility packet is reported as not
            // visible whatever its value, and the flag is cleared so later packets are reported as
            // received.
            if (uiVisibleHasBeenForcedExternally) {
                uiVisibleHasBeenForcedExternally = false;
                eventDelegate.onUiVisibility(false);
            } else {
                // Any positive value means visible, and 0 or a negative value means hidden.
                eventDelegate.onUiVisibility(uiVisibilityPacket.visibility > 0);
            }
        }
    }

    /**
     * Handle an {@link PixelFormatPacket} which requests a pixel format change
     */
    private void handlePixelFormatRequest(final PixelFormatPacket packet) {
        MySpinLogger.i(MySpinLogger.LogCategory.MySpinProtocol, "MySpinStackV20x/handleSetPixelFormat is not handled yet. Format: " + packet.pixelFormat);

        // the pixel format is not changed, the request is only acknowledged
        sendPacket(ignoredStateA);
    }

    /**
     * Handle an {@link OverrideCompressionPacket} which requests a compression change
     */
    private void handleOverrideCompression(final OverrideCompressionPacket packet) {
        MySpinLogger.i(MySpinLogger.LogCategory.MySpinProtocol,
                "MySpinStackV20x/handleOverrideCompression use type: "
                        + ClientDataV20x.compressionTypeName(packet.compressionType) + "is not handled yet.");

        // The override is stored in clientData before the delegate is told, so a delegate that
        // reads the client data or the bundle's compression override key already sees the new
        // type.
        clientData.setOverrideCompression(packet.compressionType);
        if (eventDelegate != null) {
            eventDelegate.onClientDataRequest(packet.compressionType);
        } else {
            MySpinLogger.e(logCategory, "MySpinStackV20x/handleOverrideCompression: cant handle compression, event delegate is null");
        }
        // The acknowledgement is sent even when no delegate is registered.
        sendOverrideCompressionAck();
    }

    private void sendOverrideCompressionAck() {
        OverrideCompressionAckPacket packet = new OverrideCompressionAckPacket();
        // Status 1 is the only status this stack ever sends in the acknowledgement.
        packet.status = 1;
        sendPacket(packet);
    }

    private void handlePingAck(final PingAckPacket packet) {
        final int pingCounterToCompare = packet.counter.getValue();
        // The ack is expected to carry one less than the current pingCounter value. For example,
        // with pingCounter at 8 an ack of 7 matches, while an ack of 5 logs a difference of 2. A
        // mismatch is only logged.
        final int timeDiff = pingCounter.get() - 1;

        if (pingCounterToCompare != timeDiff) {
            MySpinLogger.i(logCategory, "MySpinStackV20x/Received ping ack does not conform with sent one! "
                    + "timeDiff [" + (timeDiff - pingCounterToCompare) + "]");
        }
    }

    /**
     * Handle a parsed custom message packet and forward it to the {@link ConnectionContext}.
     */
    private void handleClientCustomMessage(final ClientCustomDataPacket packet) {
        // The event type selects the payload kind: 1 is parsed as a string and 5 as a key event,
        // while 2, 3, 4 and unknown types are only logged.
        switch (packet.eventType) {
            case 1:
                handleClientCustomDataString(packet);
                break;
            case 2:
                MySpinLogger.w(logCategory, "MySpinStackV20x/handleClientCustomMessage, Unhandled CustomDataEvent.Int " + packet.eventType);
                break;
            case 3:
                MySpinLogger.w(logCategory, "MySpinStackV20x/handleClientCustomMessage, Unhandled CustomDataEvent.Raw " + packet.eventType);
                break;
            case 4:
                MySpinLogger.w(logCategory, "MySpinStackV20x/handleClientCustomMessage, Unhandled CustomDataEvent.Can " + packet.eventType);
                break;
            case 5:
                handleClientCustomDataKey(packet);
                break;
            default:
                MySpinLogger.w(logCategory, "MySpinStackV20x/handleClientCustomMessage. Unhandled CustomDataEvent " + packet.eventType);
                break;
        }
    }

    private void handlePositionInformation(final PositionInfoPacket packet) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/handlePositionInformationMessage");

        // When the vehicle data manager is null, the NMEA value is dropped.
        VehicleDataManager vehicleDataManager = eventDelegate.getVehicleDataManager();
        if (vehicleDataManager != null) {
            vehicleDataManager.onNmeaData(packet.nmea.getValue());
        }
    }

    private void handleClientState(final ClientStatePacket packet) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/handleClientStateMessage");
        VehicleDataManager vehicleDataManager = eventDelegate.getVehicleDataManager();

        // State type 1 passes true to onMovingChanged for a value of 0 and false for any other
        // value. State type 2 passes night mode as true for any positive value. Other state types
        // are logged.
        switch (packet.stateType) {
            case 1:
                boolean parkStatus = (packet.value.getValue() == 0);
                if (vehicleDataManager != null) {
                    vehicleDataManager.onMovingChanged(parkStatus);
                }
                break;
            case 2:
                boolean nightMode = packet.value.getValue() > 0;
                if (vehicleDataManager != null) {
                    vehicleDataManager.onNightModeChanged(nightMode);
                }
                break;
            default:
                MySpinLogger.w(logCategory, "MySpinStackV20x/can't handle a client state packet: " + packet);
                break;
        }
    }

    /**
     * Handle an incoming {@link PhoneCallStatusPacket}.
     */
    private void handlePhoneCallStatus(final PhoneCallStatusPacket packet) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/handlePhoneCallStatusMessage");
        eventDelegate.onPhoneCallStatusChanged(packet.status);
    }

    /**
     * Handle an incoming {@link VoiceSessionStatusPacket}.
     */
    private void handleVoiceSessionStatus(final VoiceSessionStatusPacket packet) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/handleVoiceSessionStatus VoiceControl status: "
                + packet.status + " Constraints: " + packet.constraints);
        // Status and constraints are passed to the delegate unchanged.
        eventDelegate.handleVoiceSessionStatus(packet.status, packet.constraints);
    }

    /**
     * Handle an incoming {@link VoiceSupportInfoPacket}
     */
    private void handleVoiceSupportInfo(final VoiceSupportInfoPacket packet) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/handleVoiceSupportInfo info: "
                + packet.info + " Constraints: " + packet.constraints);
        // This handler serves both phases, because onInitPacketReceived dispatches the same packet
        // type here.
        eventDelegate.handleVoiceSupportInfo(packet.info, packet.constraints);
    }

    /**
     * Handle an incoming {@link TimestampedDataPacket}
     */
    private void handleTimestampedData(final TimestampedDataPacket tSPacket) {
        VehicleDataManager vehicleDataManager = eventDelegate.getVehicleDataManager();
        if (vehicleDataManager != null) {
            // The key is read as a signed int and masked to its unsigned value, so a wire key of
            // -1 reaches the manager as 4294967295L.
            vehicleDataManager.onVehicleDataUpdate(tSPacket.key.getValue() & 0xffffffffL, tSPacket.value.getValue());
        }
    }

    /**
     * Handle an incoming {@link IviResponsePacket}
     *
     * @param iviResponsePacket iviResponsePacket
     */
    private void handleIviResponse(final IviResponsePacket iviResponsePacket) {
        final int requestId = iviResponsePacket.requestId.getValue();
        // The raw status and result code are converted to enums before the delegate sees them,
        // while the request id stays a plain int.
        final AudioStatus status = AudioStatus.fromValue(iviResponsePacket.status);
        final AudioResultCode resultCode = AudioResultCode.fromValue(iviResponsePacket.resultCode);

        MySpinLogger.i(logCategory, "MySpinStackV20x/onResponseFromIVI(" + requestId + ", " + status + ", " + resultCode + ")");
        eventDelegate.onAudioResponse(requestId, status, resultCode);
    }

    /**
     * Handle an incoming {@link AudioTypePacket}.
     *
     * @param audioTypePacket audioTypePacket
     */
    private void handleRequestAudioType(final AudioTypePacket audioTypePacket) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/requestAudioType");
        // The raw audio type is converted to AudioType before it is passed on.
        final AudioType type = AudioType.fromValue(audioTypePacket.audioType);
        eventDelegate.onAudioTypeRequest(type);
    }

    /**
     * Handle an incoming {@link ClientSettingsPacket}.
     *
     * @param packet packet
     */
    private void handleRuntimeClientSettings(final ClientSettingsPacket packet) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/handleRuntimeClientSettingsMessage with language = " + language);
        // The language is decoded from the raw bytes with the platform default charset and stored
        // before the delegate is asked for a whitelist, so a sendWhitelist made from
        // onWhitelistRequest reads the new value.
        language = new String(packet.language);
        eventDelegate.onWhitelistRequest();
    }

    /**
     * Handle an incoming {@link ClientSettingsPacket}, when we are in the setup phase
     *
     * @param packet packet
     */
    private void handleInitClientSettings(final ClientSettingsPacket packet) {
        // Decoded the same way as in the runtime case, but no whitelist request follows.
        language = new String(packet.language);
        MySpinLogger.i(logCategory, "MySpinStackV20x/handleInitClientSettingsMessage with language = " + language);
    }

    /**
     * Handle a {@link ClientEventPacket}. Retrieves additional information about the icon from the
     * body and supplies it to the {@link ConnectionContext}.
     *
     * @param clientEventPacket clientEventPacket
     */
    private void handleClientEvent(final ClientEventPacket clientEventPacket) {
        // The packet fields are read and the delegate is called on the icon request handler, not
        // on the thread that parsed the packet. This relies on initializeIconHandler having run in
        // onRuntimeBegin.
        appDataManager.dispatchTaskOnIconRequestHandler(new Runnable() {
            @Override
            public void run() {
                final int packageId = clientEventPacket.packageId.getValue();
                final int typeOfIconRequest = clientEventPacket.requestType.getValue();
                final String name = clientEventPacket.name.getValue();
                final int returnCode = clientEventPacket.iconInfo.returnCode;
                final int width = clientEventPacket.iconInfo.width;
                final int height = clientEventPacket.iconInfo.height;
                IconData icon = new IconData(packageId, typeOfIconRequest, name, returnCode, width, height);
                eventDelegate.onAppIconRequest(icon);
            }
        });
    }

    /**
     * Handle a {@link BluetoothStatusPacket}.
     *
     * @param bluetoothStatusPacket bluetoothStatusPacket
     */
    private void handleBluetoothStatus(final BluetoothStatusPacket bluetoothStatusPacket) {
        // Only the device name is taken from the status packet.
        final String deviceName = bluetoothStatusPacket.deviceName.getValue();
        eventDelegate.onBluetoothStatus(deviceName);
    }

    /**
     * Handle a {@link RequestPacket}.
     *
     * @param requestPacket requestPacket
     */
    private void handleRequestMessage(final RequestPacket requestPacket) {
        // Any request type other than 6 is logged and dropped.
        int type = requestPacket.requestType;
        // Only request type 6 is forwarded. That is the same value sendStartStopOemData sends to
        // start OEM data, and 7 to stop it is dropped here like any other type.
        if (type != 6) {
            MySpinLogger.w(logCategory, "MySpinStackV20x/handleRequestMessage with type=" + requestPacket.requestType + " dropped");
        } else {
            eventDelegate.onIviStartOemData();
        }
    }

    /**
     * Handles a {@link OemDataPacket}
     *
     * @param oemDataPacket oemDataPacket
     */
    private void handleOemData(OemDataPacket oemDataPacket) {
        // The key is passed as read, as a signed int, unlike the masked keys of timestamped data.
        eventDelegate.onOemData(oemDataPacket.key.getValue(), oemDataPacket.data);
    }

    // ---------------------------------------------------------------------------------------------
    // Exported Stack API
    // ---------------------------------------------------------------------------------------------

    @Override
    public ProtocolSettings getConnectionHandler() {
        return protocolSettings;
    }

    @Override
    public Bundle getMySpinClientDataBundle() {
        // Starts from the base class bundle and adds the client keys only during a runtime
        // session. Outside one, the bundle holds only what the base class put in.
        final Bundle bundle = super.getMySpinClientDataBundle();
        if (clientData != null) {
            bundle.putString("com.bosch.myspin.clientdata.KEY_NAME", clientData.getName());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_PROTOCOL_VERSION_MAJOR", clientData.getMajor());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_PROTOCOL_VERSION_MINOR", clientData.getMinor());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_PROTOCOL_VERSION_REVISION", clientData.getBuild());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH", clientData.getScreenWidth());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT", clientData.getScreenHeight());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_WIDTH", clientData.getPhysicalWidth());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_HEIGHT", clientData.getPhysicalHeight());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_OVERRIDE", clientData.getOverrideCompression());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_SUPPORTED", clientData.getSupportedCompressions());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE", clientData.getFrameCompression());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_PIXELENDIANESS", clientData.getPixelEndianness());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_PIXELFORMAT", clientData.getPixelFormat());
            bundle.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_PHONE_CALL_CAPABILITY", clientData.supportsInitiatePhoneCall());
            bundle.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_ROUTEGUIDANCE_CAPABILITY", clientData.supportsNavigateTo());
            bundle.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_POSITIONINFORMATION_CAPABILITY", clientData.supportsPositionInformation());
            bundle.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_AUDIOHANDLING_CAPABILITY", clientData.supportsAudioHandling());
            bundle.putInt("com.bosch.myspin.clientdata.KEY_FOCUS_CONTROL_CAPABILITY", clientData.getFocusControlCapability());
            bundle.putBoolean("com.bosch.myspin.clientdata.KEY_REQUIRES_FOCUS_CONTROL", clientData.requiresFocusControl());
            bundle.putBoolean("com.bosch.myspin.clientdata.KEY_IS_TWO_WHEELER", clientData.isTwoWheeler());
            bundle.putBoolean("com.bosch.myspin.clientdata.KEY_IS_OTHER_VEHICLE", clientData.isOtherVehicle());
            // The push-to-talk flag comes from containsKeyCodeOne and the OEM data flag from
            // isReady.
            bundle.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_PTT_CAPABILITY", clientData.containsKeyCodeOne());
            bundle.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_OEM_DATA_CAPABILITY", clientData.isReady());
        }
        return bundle;
    }

    @Override
    public String getEventTypeString(int eventType) {
        // Event type 1 is a press and 2 a release. handleKeyEvent acts only on type 2.
        switch (eventType) {
            case 1:
                return "pressed";
            case 2:
                return "released";
            default:
                return "unknown event type";
        }
    }

    @Override
    public int handleKeyEvent(int eventType, int keyNumber) {
        // Soft keys 1, 2 and 3 map to results 1, 2 and 3, but only on release (event type 2). For
        // example, key 2 pressed gives 0 and released gives 2. Any other key number returns 0 and
        // logs a warning.
        switch (keyNumber) {
            case 1:
                if (eventType == 2) {
                    return 1;
                } else {
                    return 0;
                }
            case 2:
                if (eventType == 2) {
                    return 2;
                } else {
                    return 0;
                }
            case 3:
                if (eventType == 2) {
                    return 3;
                } else {
                    return 0;
                }
            default:
                MySpinLogger.w(logCategory, "MySpinStackV20x/Not provided SoftKey [ " + keyNumber + " ] received!");
                return 0;
        }
    }

    @Override
    public void setFocusControlState(int focusControlAction) {
        // Only the shared static packet is changed, and nothing is sent until
        // sendFocusControlRequest runs.
        focusControlState.action.setValue(focusControlAction);
    }

    @Override
    public void sendFocusControlRequest() {
        // Sends the shared packet with the last action set by any instance.
        sendPacket(focusControlState);
    }

    @Override
    public boolean hasNavigationCapability() {
        // Returns false outside a runtime session.
        return (clientData != null) && clientData.supportsNavigateTo();
    }

    @Override
    public void initiateNavigation(final double latitude,
                                                final double longitude, final String descriptionString) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/initiateNavigation("
                + latitude + ", " + longitude + ", " + descriptionString + ")");
        if (clientData != null) {
            if (clientData.supportsNavigateTo()) {
                // Both degree values are converted to fixed-point numbers before they are packed.
                final FixedPointNumber latFixedPoint = FixedPointConverter.toFixedPoint(latitude);
                final FixedPointNumber lonFixedPoint = FixedPointConverter.toFixedPoint(longitude);
                final NavigationPacket packet = new NavigationPacket();
                // A null description leaves that field as NavigationPacket created it.
                if (descriptionString != null) {
                    packet.description = new StringField(descriptionString);
                }
                // Type 1 navigates by coordinates. The destination fields are still filled, but
                // each holds an empty string.
                packet.navigationType = 1;
                packet.coordinates = new CoordinatesField();
                packet.coordinates.latitude = latFixedPoint;
                packet.coordinates.longitude = lonFixedPoint;
                packet.destination = new DestinationField();
                packet.destination.country = new StringField("");
                packet.destination.region = new StringField("");
                packet.destination.zipCode = new StringField("");
                packet.destination.city = new StringField("");
                packet.destination.street = new StringField("");
                packet.destination.houseNumber = new StringField("");
                packet.destination.name = new StringField("");
                sendPacket(packet);
            } else {
                MySpinLogger.w(logCategory, "MySpinStackV20x/Connected mySPIN client has no _NavigateTo_ capability!");
            }
        }
    }

    @Override
    public void initiateNavigation(final NavigationTarget target, final String descriptionString) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/initiateNavigation(" + target + ", " + descriptionString + ")");
        if (clientData != null) {
            if (clientData.supportsNavigateTo()) {
                final NavigationPacket packet = new NavigationPacket();
                if (descriptionString != null) {
                    packet.description = new StringField(descriptionString);
                }
                // Type 2 navigates by address, so the coordinate fields are present but zero:
                // scale 0 and mantissa 0 for both latitude and longitude.
                packet.navigationType = 2;
                packet.coordinates = new CoordinatesField();
                packet.coordinates.longitude = new FixedPointNumber();
                packet.coordinates.longitude.scale = new FixedPointScale(0);
                packet.coordinates.longitude.mantissa = new FixedPointMantissa(0L);
                packet.coordinates.latitude = new FixedPointNumber();
                packet.coordinates.latitude.scale = new FixedPointScale(0);
                packet.coordinates.latitude.mantissa = new FixedPointMantissa(0L);

                packet.destination = new DestinationField();
                // Each address part is taken from the target unchanged.
                packet.destination.country = new StringField(target.getCountry());
                packet.destination.region = new StringField(target.getRegion());
                packet.destination.zipCode = new StringField(target.getZipCode());
                packet.destination.city = new StringField(target.getCity());
                packet.destination.street = new StringField(target.getStreet());
                packet.destination.houseNumber = new StringField(target.getHouseNumber());
                packet.destination.name = new StringField(target.getName());
                sendPacket(packet);
            } else {
                MySpinLogger.w(logCategory, "MySpinStackV20x/Connected mySPIN client has no _NavigateTo_ capability!");
            }
        }
    }

    /**
     * Send State Packet to IVI system, which notifies about beginning of a phone call
     */
    @Override
    public void handlePhoneCallBegins() {
        MySpinLogger.i(logCategory, "MySpinStackV20x/handlePhoneCallBegins");
        final StatePacket statePacket = new StatePacket();
        statePacket.stateType = 1;
        // Value 1 marks the call as started, and handlePhoneCallEnds sends 0 on the same state
        // type.
        statePacket.value.setValue(1);
        sendPacket(statePacket);
    }

    /**
     * Send StatePacket to IVI system, which notifies about ending of a phone call
     */
    @Override
    public void handlePhoneCallEnds() {
        MySpinLogger.i(logCategory, "MySpinStackV20x/handlePhoneCallEnds");
        final StatePacket statePacket = new StatePacket();
        statePacket.stateType = 1;
        statePacket.value.setValue(0);
        sendPacket(statePacket);
    }

    @Override
    public void setPttAvailability(final boolean pttAvailability) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/setPttAvailability(" + pttAvailability + ")");
        final StatePacket statePacket = new StatePacket();
        statePacket.stateType = 5;
        // true is sent as 1 and false as 0.
        statePacket.value.setValue(pttAvailability ? 1 : 0);
        sendPacket(statePacket);
    }

    /**
     * Send current date/time to IVI system.
     */
    public void sendUtcTime() {
        // The UTC time is serialized as a FixedPointMantissa into the payload, and the length
        // field is then computed from the serialized bytes.
        long utcTime = getUtcTime();
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendUtcTime(" + utcTime + ")");
        SystemInfoPacket packet = new SystemInfoPacket();
        // Type 2 with info flag 4 marks UTC time.
        packet.type = 2;
        packet.infoFlag.value = 4;
        FixedPointMantissa arbitraryValue = new FixedPointMantissa(utcTime);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(byteArrayOutputStream);
        // As in sendBluetoothInformation, the preallocation keeps payload non-null when the write
        // fails.
        packet.payload = new byte[arbitraryValue.getSize()];
        try {
            arbitraryValue.write(writer);
            packet.payload = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            writer.close();
        } catch (IOException e) {
            MySpinLogger.e(logCategory, "MySpinStackV20x/error while creating DateTime information packet", e);
        }
        packet.length = new LengthField(packet.payload.length);
        sendPacket(packet);
    }

    /**
     * Send current local date/time to IVI system.
     */
    public void sendLocalTime() {
        // Holds the value from getLocalTime. The payload layout is the same as in sendUtcTime.
        long utcTime = getLocalTime();
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendLocalTime(" + utcTime + ")");
        SystemInfoPacket packet = new SystemInfoPacket();
        packet.type = 2;
        // Info flag 6 marks local time, while sendUtcTime uses flag 4 for the same payload
        // layout.
        packet.infoFlag.value = 6;
        FixedPointMantissa arbitraryValue = new FixedPointMantissa(utcTime);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(byteArrayOutputStream);
        packet.payload = new byte[arbitraryValue.getSize()];
        try {
            arbitraryValue.write(writer);
            packet.payload = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            writer.close();
        } catch (IOException e) {
            MySpinLogger.e(logCategory, "MySpinStackV20x/error while creating DateTimeLocal information packet", e);
        }
        packet.length = new LengthField(packet.payload.length);
        sendPacket(packet);
    }

    @Override
    public void sendVehicleDataFilter(ArrayList<VehicleDataContainer> vehicleDataContainerList) {
        sendVehicleDataFilterInternal(vehicleDataContainerList);
    }

    @Override
    public void sendStartStopOemData(boolean canReceiveData) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendStartStopOemData(canAppReceive=" + canReceiveData + ")");
        RequestPacket packet = new RequestPacket();
        packet.requestType = canReceiveData ? 6 : 7;
        sendPacket(packet);
    }

    @Override
    public void sendOemData(int key, byte[] data) {
        MySpinLogger.i(logCategory, "MySpinStackV20x/sendOemData(key=" + key + ", data length=" + data.length + ")");
        OemDataPacket oemDataPacket = new OemDataPacket();
        oemDataPacket.key = new IntField(key);
        oemDataPacket.data = data;
        oemDataPacket.length = new LengthField(data.length);
        // This is the only caller of the synchronous path, so sendOemData returns only after its
        // write has been attempted. data must be non-null, because its length is read for the log
        // and for the length field.
        sendPacketSynchronously(oemDataPacket);
    }

    //----------------------------------------------------------------------------------------------
    //Internal functions
    //----------------------------------------------------------------------------------------------

    private static void ignoreClientData(final ClientDataV20x clientData) {
    }

    private void handleClientCustomDataString(final ClientCustomDataPacket ccd) {
        // If reading fails, the error is logged and the value set by the field's no-argument
        // constructor is used instead.
        final StringField string = new StringField();
        {
            // The packet's raw bytes are parsed as one StringField, and try-with-resources closes
            // both the stream and the reader.
            try (ByteArrayInputStream bytes = new ByteArrayInputStream(ccd.data);
                 DataReader dataReader = new DataReader(bytes);) {
                string.read(dataReader);
            } catch (IOException e) {
                MySpinLogger.e(logCategory, "MySpinStackV20x/handleClientCustomDataStringType: Couldn't read byte array to string!", e);
            }
        }

        String stringData = string.getValue();
        // The data type decides where the string goes. Type 1 goes to the delegate and returns
        // early, skipping onIviInfoUpdated. Types 2 to 7 are stored in the inherited extras under
        // their keys. Unknown types are only logged but still reach onIviInfoUpdated.
        switch (ccd.dataType.value) {
            case 1:
                eventDelegate.onEndpointMacAddress(stringData);
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleClientCustomDataStringType, BTMACAddress: " + stringData);
                return;
            case 2:
                extras.putString("com.bosch.myspin.EXTRA_IVI_MAINMICRO_VERSION", stringData);
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleClientCustomDataStringType, MainMicroVersion: " + stringData);
                break;
            case 3:
                extras.putString("com.bosch.myspin.EXTRA_IVI_SUBMICRO_VERSION", stringData);
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleClientCustomDataStringType, SubMicroVersion: " + stringData);
                break;
            case 4:
                extras.putString("com.bosch.myspin.EXTRA_IVI_CANSIGNAL_VERSION", stringData);
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleClientCustomDataStringType, CanSignalVersion: " + stringData);
                break;
            case 5:
                extras.putString("com.bosch.myspin.EXTRA_IVI_INFOTAINMENT_NAME", stringData);
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleClientCustomDataStringType, InfotainmentName: " + stringData);
                break;
            case 6:
                extras.putString("com.bosch.myspin.EXTRA_IVI_FIRMWARE_VERSION_E", stringData);
                // This log line decodes the raw bytes again and cuts them to dataLength, while the
                // stored extra uses the parsed string.
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleClientCustomDataStringType, IVIFirmwareVersionE: "
                        + new String(ccd.data).substring(0, ccd.dataLength.value));
                break;
            case 7:
                extras.putString("com.bosch.myspin.EXTRA_IVI_FIRMWARE_VERSION_F", stringData);
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleClientCustomDataStringType, IVIFirmwareVersionF: " + stringData);
                break;
            default:
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleClientCustomDataStringType, Unknown custom message: " + stringData);
                break;
        }
        // Runs for every data type except 1, after the extras have been updated.
        onIviInfoUpdated();
    }

    private void handleClientCustomDataKey(final ClientCustomDataPacket ccd) {
        // Stays false when the timestamp cannot be read, so the event is then built without one.
        boolean timestampAvailable = false;
        // A FixedPointScale serves as the key code field, and its value is compared against the
        // key ranges below.
        final FixedPointScale keyCodeField = new FixedPointScale();
        final TimestampField timestamp = new TimestampField();
        {
            try (ByteArrayInputStream bytes = new ByteArrayInputStream(ccd.data);
                 DataReader dataReader = new DataReader(bytes)) {
                // The key code is read before the timestamp because both come from the same stream
                // in that order. Each read logs its own failure, and the other values keep their
                // defaults.
                readKeycode(keyCodeField, dataReader);
                timestampAvailable = readTimestamp(timestamp, dataReader);

            } catch (IOException e) {
                MySpinLogger.e(logCategory, "MySpinStackV20x/handleClientCustomDataKeyType: Problem while closing the stream", e);
            }
        }
        // key codes 12..33 are focus control keys, 1 is push to talk
        if (keyCodeField.value < 12 || keyCodeField.value > 33) {
            // Key 1 is push to talk. Other codes outside 12 to 33, such as 5 or 40, are logged and
            // dropped.
            if (keyCodeField.value == 1) {
                handlePushToTalk(ccd.dataType.value);
            } else {
                MySpinLogger.w(logCategory, "MySpinStackV20x/handleClientCustomDataKeyType: Unhandled ClientCustomData packet "
                        + "with ClientCustomDataKeyCode: " + keyCodeField.value);
            }
        } else {
            // For both paths, the packet's data type field carries the action, such as press or
            // release.
            handleFocusControlEvent(keyCodeField, ccd.dataType.value, timestampAvailable, timestamp);
        }

    }

    /**
     * Returns true only when the timestamp was read without an IOException. On failure it logs and
     * returns false.
     */
    private boolean readTimestamp(final TimestampField timestamp, DataReader dataReader) {
        try {
            boolean timestampAvailable = true;
            timestamp.read(dataReader);
            return timestampAvailable;
        } catch (IOException e) {
            MySpinLogger.e(logCategory, "MySpinStackV20x/readTimestamp: Couldn't parse timestamp", e);
        }
        return false;
    }

    /**
     * A read failure is only logged, and the field keeps its default value for the caller's range
     * check.
     */
    private void readKeycode(final FixedPointScale keyCodeField, DataReader dataReader) {
        try {
            keyCodeField.read(dataReader);
        } catch (IOException e) {
            MySpinLogger.e(logCategory, "MySpinStackV20x/readKeycode: Couldn't parse byte array to int!", e);
        }
    }

    /**
     * Maps the action type and key code onto values for MySpinFocusControlEvent and delivers
     * exactly one event to the delegate, even when either value is not recognized.
     */
    private void handleFocusControlEvent(final FixedPointScale keyCodeField, final short actionType, final boolean timestampAvailable, final TimestampField timestamp) {
        // keyCode stays -1 for codes inside 12 to 33 that no case handles, such as 13 or 22, and
        // the event is still delivered with that value.
        int keyCode = -1;
        int action;
        // Action types map as 1 to 0, 2 to 1, 3 to 1010, 4 to 1011 and 6 to 2000. Type 5 and
        // unknown types give -1 but still produce an event.
        switch (actionType) {
            case 1:
                action = 0;
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: action: Press");
                break;
            case 2:
                action = 1;
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: action: Release");
                break;
            case 3:
                action = 1010;
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: action: LongPress");
                break;
            case 4:
                action = 1011;
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: action: Click");
                break;
            case 6:
                action = 2000;
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: action: Abort");
                break;
            default:
                // unknown
                MySpinLogger.w(logCategory, "MySpinStackV20x/handleFocusControlEvent: Unhandled action: " + actionType);
                action = -1;
        }

        // Read once from clientData and used only by the four direction cases below.
        final boolean requiresFourWayController = clientData.hasFocusControlFourWay();
        // Enter and Back use Android key codes, and knob ticks use 1001 for clockwise and 1000 for
        // counter-clockwise.
        switch (keyCodeField.value) {
            case 12:
                keyCode = KeyEvent.KEYCODE_ENTER;
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: keyCode: Ok");
                break;
            case 14:
                keyCode = KeyEvent.KEYCODE_BACK;
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: keyCode: Back");
                break;
            case 20:
                keyCode = 1001;
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: keyCode: KnobTickCW");
                break;
            case 21:
                keyCode = 1000;
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: keyCode: KnobTickCCW");
                break;
            case 32:
                // With a four-way controller each direction gets its own Android D-pad code.
                // Without one, left and up both become 1002 and right and down both become 1003,
                // so key 30 yields 1002.
                if (requiresFourWayController) {
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else {
                    keyCode = 1002;
                }
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: keyCode: DPadLeft");
                break;
            case 33:
                if (requiresFourWayController) {
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                } else {
                    keyCode = 1003;
                }
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: keyCode: DPadRight");
                break;
            case 30:
                if (requiresFourWayController) {
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                } else {
                    keyCode = 1002;
                }
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: keyCode: DPadUp");
                break;
            case 31:
                if (requiresFourWayController) {
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                } else {
                    keyCode = 1003;
                }
                MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: keyCode: DPadDown");
                break;
            default:
                // unknown
                MySpinLogger.w(logCategory, "MySpinStackV20x/handleFocusControlEvent: Unhandled keyCode: " + keyCodeField.value);
        }

        // The client's timestamp is used when it was read. Otherwise the two-argument constructor
        // is used.
        if (timestampAvailable) {
            int timeStampFromIvi = timestamp.getValue();
            MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: timestamp from IVI = " + timeStampFromIvi);
            eventDelegate.onFocusControlEvent(new MySpinFocusControlEvent(action, keyCode, timeStampFromIvi));
        } else {
            MySpinLogger.i(logCategory, "MySpinStackV20x/handleFocusControlEvent: no timestamp provided, will be generated");
            eventDelegate.onFocusControlEvent(new MySpinFocusControlEvent(action, keyCode));
        }
    }

    private void handlePushToTalk(short actionType) {
        // Push to talk fires only on action type 4, the value handleFocusControlEvent logs as
        // Click. Other actions are logged and ignored.
        if (actionType == 4) {
            eventDelegate.onPushToTalk();
        } else {
            MySpinLogger.w(logCategory, "MySpinStackV20x/handlePushToTalk: Found Push To Talk Event which was not sent as ClientCustomDataKeyType.Click but as: " + actionType);
        }
    }
}
