/*
 * Drives a mySPIN session with a client that speaks protocol 1.0.x. The constructor builds a
 * MySpinStateMachineV10x that reads from the connection and calls back into this class as its
 * StateListener for the init phase, the start of runtime with client data, each runtime packet and
 * the end. onRuntimePacket dispatches each runtime packet by header type to a private handler,
 * which either forwards its content to eventDelegate, stores it, or answers with a packet. Packets
 * sent by this class and by the state machine go through sendPacket, which posts the write to
 * handler. clientData is set when runtime begins and cleared when it ends, and features that need
 * a newer protocol only log.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stack implementation which communicates with a mySPIN client using the protocol versions 1.0.x.
 */
public class MySpinStackV10x extends AbstractMySpinStack implements StateMachineBase.StateListener<Packet, ClientData> {

    private static final MySpinLogger.LogCategory logTag = MySpinLogger.LogCategory.MySpinProtocol;

    /**
     * Shared focus answers with role 1, built once and resent unchanged on every focus gain or
     * loss from the client.
     */
    private static final FocusGrantPacket focusGrantPacket = new FocusGrantPacket();
    static {
        focusGrantPacket.role = 1;
    }
    private static final FocusRevokePacket focusRevokePacket = new FocusRevokePacket();
    static {
        focusRevokePacket.role = 1;
    }

    /**
     * Static, so the capability value stored by setFocusControlState is shared by all instances of
     * this stack and sent as it is by sendFocusControlRequest.
     */
    private static final CapabilityPacket capabilityPacket = new CapabilityPacket();

    /**
     * Created in onRuntimeBegin from the client's screen width, height and pixel format, so
     * sendFrame needs runtime to have begun before it is called.
     */
    private FramePacket displayConfig;
    /**
     * Starts at 1 and is overwritten by the mode of each block mode packet from the client.
     */
    private int blockMode = 1;
    /**
     * Non-null only between onRuntimeBegin and onRuntimeEnd; initiatePhoneCall and
     * getMySpinClientDataBundle check it for null before use.
     */
    private ClientData clientData;

    /**
     * Reused buffers for key layouts, holding at most 10 keys. They are filled by handleKeyLayout
     * and handed to eventDelegate as the same arrays, so their contents change with the next
     * layout packet.
     */
    private final int[] keyLeftPositions = new int[10];
    private final int[] keyTopPositions = new int[10];
    private final int[] keyWidths = new int[10];
    private final int[] keyIndices = new int[10];

    /**
     * Constructor
     * @param delegate the listener handed to the base stack
     * @param clientProtocolVersion the mySPIN protocol version, must be 1.0.x
     * @param connection the {@link StackConnection} which should be used for communication
     */
    public MySpinStackV10x(final MySpinHandshakeStack.StackListener delegate, final ClientProtocolVersion clientProtocolVersion, final StackConnection connection) {
        super(delegate, clientProtocolVersion);
        // Accepted version codes run from 100 to 109. A null version, a code below 100, or a code
        // of 110 or more is refused.
        if (null == clientProtocolVersion || clientProtocolVersion.getVersionCode() < 100 || clientProtocolVersion.getVersionCode() >= 110) {
            throw new IllegalArgumentException("This stack supports only 1.0.x protocol version!");
        }
        // If the state machine constructor throws, the exception is logged and none of the later
        // assignments in this block take place.
        try {
            stateMachine = new MySpinStateMachineV10x(this);
            // Transition updates are sent as PhoneCallStatePacket objects through this stack's own
            // sendPacket, so they are posted to handler like every other outgoing packet.
            final TransitionHandler.TransitionSender<PhoneCallStatePacket> transitionSender = new TransitionHandler.TransitionSender<PhoneCallStatePacket>() {
                @Override
                public void send(final PhoneCallStatePacket data) {
                    MySpinStackV10x.this.sendPacket(data);
                }
            };
            transitionHandler = new AppTransitionHandler(transitionSender);
            this.connection = connection;
            // The state machine is registered as the reader, so incoming bytes reach it through
            // its parse method.
            this.connection.registerReader((PacketReader)stateMachine, readTimeout);
        } catch (final MySpinException e) {
            MySpinLogger.logError(logTag, "MySpinStackV10x/Can't construct MySpinStackV10x", e);
        }
        // Outside the try block, so registration runs even when building the state machine failed.
        transitionHandler.register(this);
    }

    @Override
    public void sendFrame(final byte[] data, final int dataSize) {
        // A null array is logged and not sent. Otherwise the bytes are set on the display packet
        // prepared at runtime start, and that packet is sent.
        if (null != data) {
            sendPacket(displayConfig.setData(data));
        } else {
            MySpinLogger.logError(logTag, "MySpinStackV10x/Attempted bitmap send went wrong due to a null stream.");
        }
    }

    @Override
    public void sendBluetoothInformation(final String btMacAddress) {
        MySpinLogger.logInfo(logTag, "MySpinStackV10x/sendBluetoothInformation(" + btMacAddress + ")");
        final BluetoothInfoPacket p = new BluetoothInfoPacket();
        // Command 1 makes this a Bluetooth info packet that carries the given MAC address string
        // to the client.
        p.command = 1;
        p.address.setValue(btMacAddress);
        sendPacket(p);
    }

    @Override
    public void initiatePhoneCall(final String phoneUri, final String displayName) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/initiatePhoneCall(" + phoneUri + ", " + displayName + ")");
        // Nothing is sent before runtime begins, because clientData is still null. Only clients
        // with flag 1 set get the call request; other clients cause a warning instead.
        if (null != clientData) {
            if (clientData.isFlag1Set()) {
                PhoneCallPacket p = new PhoneCallPacket();
                p.phoneNumber = new StringField(phoneUri);
                p.callerName = new StringField(displayName);
                sendPacket(p);
            } else {
                MySpinLogger.logWarning(logTag, "MySpinStackV10x/Connected mySPIN client has no _InitiatePhoneCall_ capability!");
            }
        }
    }

    @Override
    public void sendVoiceControlRequest(final int vcType) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/sendVoiceControlRequest(" + vcType + ")");
        // Only the voice control type is filled in before sending, and sendVoiceControlResign
        // below builds its packet the same way.
        final VoiceControlPacket p = new VoiceControlPacket();
        p.value = vcType;
        sendPacket(p);
    }

    @Override
    public void sendVoiceControlResign(final int vcType) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/sendVoiceControlResign(" + vcType + ")");
        final VoiceControlPacket p = new VoiceControlPacket();
        p.value = vcType;
        sendPacket(p);
    }

    @Override
    public void sendPacket(final Packet packet) {
        // Without a handler the packet is dropped. With one, serialization and writing happen
        // later in the posted runnable, so callers do not wait for the write.
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // connection is read when the runnable runs, not when the packet is
                        // posted.
                        if (null != connection && null != packet) {
                            // Writes packet.getLength() bytes, starting at offset 0 of the
                            // serialized buffer.
                            connection.write(Packet.serialize(packet), 0, packet.getLength());
                        }
                    } catch (final IOException e) {
                        // A failed write is logged and not retried.
                        MySpinLogger.logWarning(logTag, "MySpinStackV10x/failed to transmit a packet ", e);
                        // mark the connection as lost
                        setConnected(false);
                    }
                }
            });
        }
    }

    @Override
    public void onInitPhaseBegin() {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/onInitPhaseBegin");
        // Starts the timeout with 2000 and reports state 1 to the connection listener.
        // onRuntimeEnd stops the timeout again.
        startTimeout(2000);
        connectionListener.onStateChanged(1);
    }

    @Override
    public void onRuntimeBegin(final ClientData stackInfo) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/onRuntimeBegin - ClientData [" + stackInfo + "]");
        // validateClientData has an empty body, so any client data from the handshake is accepted.
        validateClientData(stackInfo);
        this.clientData = stackInfo;
        // The frame packet is built once from the handshake values and then reused for every
        // sendFrame call during this runtime.
        displayConfig = new FramePacket(clientData.getScreenWidth(),
                                        clientData.getScreenHeight(),
                                        clientData.getPixelFormat());
        if (null != eventDelegate) {
            eventDelegate.onRuntimeBegins();
        } else {
            MySpinLogger.logWarning(logTag, "MySpinStackV10x/onRuntimeBegin: No eventDelegate registered!");
        }
        // The phone's UTC time is sent at each runtime start, after the delegate has been told
        // that runtime began.
        sendUtcTime();
    }

    @Override
    public void onRuntimePacket(final Packet packet) {
        try {
            // Each packet is cast to the class that belongs to its header type. If a packet's
            // class does not match its type, the cast throws, and the catch below handles it.
            switch (packet.getHeader().type) {
                case PingAckPacket.TYPE:
                    handlePingAck((PingAckPacket)packet);
                    break;
                case SoftKeyPacket.TYPE:
                    handleSoftKeyEvent((SoftKeyPacket)packet);
                    break;
                case CustomMessagePacket.TYPE:
                    handleCustomMessage((CustomMessagePacket)packet);
                    break;
                case TouchStatePacket.TYPE:
                    handleTouchState((TouchStatePacket)packet);
                    break;
                case PositionInfoPacket.TYPE:
                    handlePositionInfo((PositionInfoPacket)packet);
                    break;
                case ClientStatePacket.TYPE:
                    handleClientState((ClientStatePacket)packet);
                    break;
                case KeyLayoutPacket.TYPE:
                    handleKeyLayout((KeyLayoutPacket)packet);
                    break;
                case PhoneCallStatusPacket.TYPE:
                    handlePhoneCallStatus((PhoneCallStatusPacket)packet);
                    break;
                case FocusGainPacket.TYPE:
                    handleFocusGain((FocusGainPacket)packet);
                    break;
                case FocusLossPacket.TYPE:
                    handleFocusLoss((FocusLossPacket)packet);
                    break;
                case BlockModePacket.TYPE:
                    handleBlockMode((BlockModePacket)packet);
                    break;
                case VoiceSessionPacket.TYPE:
                    handleVoiceSessionStatus((VoiceSessionPacket)packet);
                    break;
                case VoiceSupportPacket.TYPE:
                    handleVoiceSupportInfo((VoiceSupportPacket)packet);
                    break;
                default:
                    MySpinLogger.logWarning(logTag, "MySpinStackV10x/Unhandled packet with type [" + packet.getHeader().type + "] received");
                    break;
            }
        } catch (final Exception e) {
            MySpinLogger.logWarning(logTag, "MySpinStackV10x/Exception occurred on packet handling! [" + packet.getHeader().type + "] received: ", e);
        }
    }

    @Override
    public void onInitPacketReceived(final Packet packet) {
        MySpinLogger.logWarning(logTag, "MySpinStackV10x/onInitPacketReceived protocol 1.0.x does not expects any additional packets during INIT phase, will ignore the packet");
    }

    @Override
    public void onRuntimeEnd() {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/onRuntimeEnd");
        // Stops the timeout and drops the client data, so the bundle and phone call methods see no
        // client. Only then is the stack marked as disconnected.
        stopTimeout();
        clientData = null;
        setConnected(false);
    }

    @Override
    public void onError(final int errorCode) {
        MySpinLogger.logError(logTag, "MySpinStackV10x/StateMachine reports an error [" + errorCode + "]");
    }

    @Override
    public ProtocolSettings getConnectionHandler() {
        return protocolSettings;
    }

    @Override
    public Bundle getMySpinClientDataBundle() {
        // Starts from the base bundle and adds client entries only while clientData is set.
        // Without client data, this method adds nothing to the base bundle.
        final Bundle ret = super.getMySpinClientDataBundle();
        if (null != clientData) {
            ret.putString("com.bosch.myspin.clientdata.KEY_NAME", clientData.getName());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PROTOCOL_VERSION_MAJOR", clientData.getMajor());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PROTOCOL_VERSION_MINOR", clientData.getMinor());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PROTOCOL_VERSION_REVISION", clientData.getBuild());

            ret.putInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH", clientData.getScreenWidth());
            ret.putInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT", clientData.getScreenHeight());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_WIDTH", clientData.getPhysicalWidth());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_HEIGHT", clientData.getPhysicalHeight());

            ret.putInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE", clientData.getCompressionType());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PIXELENDIANESS", clientData.getPixelEndianness());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PIXELFORMAT", clientData.getPixelFormat());

            // The flags map by position: flag 1 to phone call, flag 2 to route guidance, and
            // isReady to position information.
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_PHONE_CALL_CAPABILITY", clientData.isFlag1Set());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_ROUTEGUIDANCE_CAPABILITY", clientData.isFlag2Set());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_POSITIONINFORMATION_CAPABILITY", clientData.isReady());
        }
        return ret;
    }

    @Override
    public int handleKeyEvent(final int eventType, final int androidSoftKeyCode) {
        final int softKey;
        // keys are only mapped for the released event (type 2)
        switch (androidSoftKeyCode) {
            // Codes 1 to 3 map to soft keys 1 to 3, but only for event type 2. For example, code 2
            // with type 2 gives 2, while code 2 with type 1 gives 0. Any other code gives 0 and
            // logs a warning.
            case 1:
                if (eventType == 2) {
                    softKey = 1;
                } else {
                    softKey = 0;
                }
                break;
            case 2:
                if (eventType == 2) {
                    softKey = 2;
                } else {
                    softKey = 0;
                }
                break;
            case 3:
                if (eventType == 2) {
                    softKey = 3;
                } else {
                    softKey = 0;
                }
                break;
            default:
                MySpinLogger.logWarning(logTag, "MySpinStackV10x/Not provided SoftKey [ " + androidSoftKeyCode + " ] received!");
                softKey = 0;
                break;
        }
        return softKey;
    }

    @Override
    public void setFocusControlState(final int capabilities) {
        // Only stores the value in the shared packet; nothing is sent until
        // sendFocusControlRequest is called.
        capabilityPacket.capabilities.setValue(capabilities);
    }

    @Override
    public void sendFocusControlRequest() {
        sendPacket(capabilityPacket);
    }

    /**
     * Navigation is not available in 1.0.x, so both overloads only log, and
     * hasNavigationCapability reports false.
     */
    @Override
    public void initiateNavigation(final double lon, final double lat, final String displayName) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/initiateNavigation is not supported by this mySPIN protocol version!");
    }

    @Override
    public void initiateNavigation(final NavigationTarget navigationTarget, final String displayName) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/initiateNavigation is not supported by this mySPIN protocol version!");
    }

    @Override
    public boolean hasNavigationCapability() {
        return false;
    }

    /**
     * Begin and end both use event type 1, with state 1 for a call in progress and state 0 after it
     * ends.
     */
    @Override
    public void handlePhoneCallBegins() {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/handlePhoneCallBegins");
        final PhoneCallStatePacket p = new PhoneCallStatePacket();
        p.eventType = 1;
        p.state.setValue(1);
        sendPacket(p);
    }

    @Override
    public void handlePhoneCallEnds() {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/handlePhoneCallEnds");
        final PhoneCallStatePacket p = new PhoneCallStatePacket();
        p.eventType = 1;
        p.state.setValue(0);
        sendPacket(p);
    }

    @Override
    public void setPttAvailability(final boolean pttAvailability) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/setPttAvailability not supported by 1.0.x protocol");
    }

    public void sendUtcTime() {
        // Public, so the time can be sent again outside runtime start. Each call reads the current
        // time and builds a new packet with command 4.
        final long milliUtc = getUtcTime();
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/sendUtcTime(" + milliUtc + ")");
        final UtcTimePacket p = new UtcTimePacket();
        p.command = 4;
        p.time = new UtcTimeValue(milliUtc);
        sendPacket(p);
    }

    /**
     * Like the other unsupported features below, this only logs, at warning or debug level, and
     * sends nothing to the client.
     */
    @Override
    public void sendVehicleDataFilter(final ArrayList<VehicleDataContainer> container) {
        MySpinLogger.logWarning(logTag, "MySpinStackV10x/sendVehicleDataFilter not supported by 1.0.x protocol");
    }

    @Override
    public void sendAudioFocusRequest(final int stream, final int lengthHint, final int streamContent) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/sendAudioFocusRequest not supported by 1.0.x protocol");
    }

    @Override
    public void sendWhitelist(final List<PackageInfo> whitelistInfo, final String certificate) {
        MySpinLogger.logWarning(logTag, "MySpinStackV10x/sendWhitelist not supported by 1.0.x protocol");
    }

    @Override
    public void sendIcon(final IconData appIconData, final PackageInfo packageInfo) {
        MySpinLogger.logWarning(logTag, "MySpinStackV10x/sendIcon not supported by 1.0.x protocol");
    }

    @Override
    public void sendAppLaunchStatus(final String packageName, final AppLaunchStatus appLaunchStatus) {
        MySpinLogger.logWarning(logTag, "MySpinStackV10x/sendAppLaunchStatus not supported by 1.0.x protocol");
    }

    @Override
    public void sendLauncherAppState(final int state) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/sendLauncherAppState is not supported by 1.0.x protocol");
    }

    @Override
    public void sendStartStopOemData(final boolean isStarted) {
        MySpinLogger.logWarning(logTag, "MySpinStackV10x/sendStartStopOemData not supported by 1.0.x protocol");
    }

    @Override
    public void sendOemData(final int opCode, final byte[] data) {
        MySpinLogger.logWarning(logTag, "MySpinStackV10x/sendOemData not supported by 1.0.x protocol");
    }

    /**
     * Handles soft key packets received from the IVI
     * @param p the received soft key packet
     */
    private void handleSoftKeyEvent(final SoftKeyPacket p) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleSoftKeyEvent");

        if (null != eventDelegate) {
            // Event type and key number are passed on exactly as received and are not mapped
            // through handleKeyEvent.
            eventDelegate.onKeyEvent(p.eventType, p.keyNumber);
        }
    }

    /**
     * Handles a touch state packet
     * @param p the received packet
     */
    private void handleTouchState(final TouchStatePacket p) {
        // While uiVisibleHasBeenForcedExternally is set, the packet's state is ignored: a single
        // false is reported and the flag is cleared. Otherwise any state above 0 counts as
        // shown. For example, with the flag set, two packets with state 1 report false, then true.
        if (null != eventDelegate) {
            if (uiVisibleHasBeenForcedExternally) {
                uiVisibleHasBeenForcedExternally = false;
                eventDelegate.onUiVisibility(false);
            } else {
                eventDelegate.onUiVisibility(p.state > 0);
            }
        }
    }

    /**
     * Answers a focus gain packet from the IVI by granting the focus
     * @param p the received packet
     */
    private void handleFocusGain(final FocusGainPacket p) {
        // The content of the gain packet is not read; the shared grant packet is sent in answer to
        // every gain.
        sendPacket(focusGrantPacket);
    }

    /**
     * Answers a focus loss packet from the IVI by revoking the focus
     * @param p the received packet
     */
    private void handleFocusLoss(final FocusLossPacket p) {
        sendPacket(focusRevokePacket);
    }

    /**
     * Handles a ping ack packet from the IVI
     * @param p the received packet
     */
    private void handlePingAck(final PingAckPacket p) {
        final int ack = p.counter.getValue();
        //this is used to get the actual ping time, but the counter will be incremented before ...
        final int ping = pingCounter.get() - 1;
        // A mismatch only logs the difference. For example, with pingCounter at 5 and an ack of 3,
        // the expected value is 4 and the logged difference is 1.
        if (ack != ping) {
            MySpinLogger.logWarning(logTag, "MySpinStackV10x/Received ping ack does not conform with sent one! TimeDiff [" + (ping - ack) + "]");
        }
    }

    /**
     * Handles a custom message packet from the IVI
     * @param p the receved packet
     */
    private void handleCustomMessage(final CustomMessagePacket p) {
        // Types 2 to 7 store the string in extras and then notify. Type 1 goes to the listener and
        // returns before onIviInfoUpdated. Unknown types only warn, but still notify.
        final String receivedString = p.message.getValue();
        switch (p.messageType) {
            case 1: {
                eventDelegate.onEndpointMacAddress(receivedString);
                MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleClientCustomMessage, BTMACAddress: " + receivedString);
                return;
            }

            case 2: {
                extras.putString("com.bosch.myspin.EXTRA_IVI_MAINMICRO_VERSION", receivedString);
                MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleClientCustomMessage, MainMicroVersion: " + receivedString);
                break;
            }

            case 3: {
                extras.putString("com.bosch.myspin.EXTRA_IVI_SUBMICRO_VERSION", receivedString);
                MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleClientCustomMessage, SubMicroVersion: " + receivedString);
                break;
            }

            case 4: {
                extras.putString("com.bosch.myspin.EXTRA_IVI_CANSIGNAL_VERSION", receivedString);
                MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleClientCustomMessage, CanSignalVersion: " + receivedString);
                break;
            }

            case 5: {
                extras.putString("com.bosch.myspin.EXTRA_IVI_INFOTAINMENT_NAME", receivedString);
                MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleClientCustomMessage, InfotainmentName: " + receivedString);
                break;
            }

            case 6: {
                extras.putString("com.bosch.myspin.EXTRA_IVI_FIRMWARE_VERSION_E", receivedString);
                MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleClientCustomMessage, IVIFirmwareVersionE: " + receivedString);
                break;
            }

            case 7: {
                extras.putString("com.bosch.myspin.EXTRA_IVI_FIRMWARE_VERSION_F", receivedString);
                MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleClientCustomMessage, IVIFirmwareVersionF: " + receivedString);
                break;
            }

            default: {
                MySpinLogger.logWarning(logTag, "MySpinStackV10x/handleClientCustomMessage, Unknown custom message: " + receivedString);
            }
        }
        // Runs for stored types 2 to 7 and also for unknown types, so the update is signalled even
        // when extras did not change.
        onIviInfoUpdated();
    }

    /**
     * Handles a key layout packet from the IVI
     * @param p the received packet
     */
    private void handleKeyLayout(final KeyLayoutPacket p) {
        if (null != eventDelegate) {
            final int keyCount = p.layout.count.getValue();
            // A count below 0, above 10, or above the number of entries actually present is
            // rejected before any array is written. A count of 0 still reaches the delegate, with
            // nothing filled in.
            if (keyCount < 0 || keyCount > keyIndices.length || keyCount > p.layout.entries.length) {
                MySpinLogger.logWarning(logTag, "MySpinStackV10x/handleKeyLayout, invalid key count: " + keyCount);
                return;
            }
            for (int i = 0; i < keyCount; ++i) {
                final KeyLayoutEntry keyLayoutEntry = p.layout.entries[i];
                keyLeftPositions[i] = keyLayoutEntry.left.getValue();
                keyTopPositions[i] = keyLayoutEntry.top.getValue();
                keyWidths[i] = keyLayoutEntry.width.getValue();
                keyIndices[i] = keyLayoutEntry.index - 1; // in server the index starts from 0, but in mySPIN protocol starts from 1, so need to subtract one here
            }

            // Only the first keyCount slots hold new values; later slots keep values from an
            // earlier layout, so the delegate has to stop at keyCount. Note that the arguments are
            // in a different order from the field declarations.
            eventDelegate.onKeyLayoutReceived(keyIndices, keyTopPositions, keyWidths, keyLeftPositions, keyCount);
        }
    }

    /**
     * Handles a position information packet from the IVI
     * @param packet the received packet
     */
    private void handlePositionInfo(final PositionInfoPacket packet) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/handlePositionInformationMessage");

        // The NMEA text is forwarded only when the delegate supplies a vehicle data manager;
        // otherwise the packet has no effect.
        VehicleDataManager vehicleData = eventDelegate.getVehicleDataManager();
        if(null != vehicleData) {
            vehicleData.onNmeaData(packet.nmea.getValue());
        }
    }

    /**
     * Handles a client state packet from the IVI
     * @param packet the received packet
     */
    private void handleClientState(final ClientStatePacket packet) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleClientStateMessage");

        VehicleDataManager vehicleData = eventDelegate.getVehicleDataManager();
        // State type 1 reports true to onMovingChanged when the value is 0, and type 2 reports
        // night mode when the value is above 0. For example, a type 1 packet with value 0 calls
        // onMovingChanged(true).
        switch (packet.stateType) {
            case 1:
                boolean isBacklightOff = 0 == packet.value.getValue();
                if(null != vehicleData) {
                    vehicleData.onMovingChanged(isBacklightOff);
                }
                break;
            case 2:
                boolean isTunnelModeOn = packet.value.getValue() > 0;
                if(null != vehicleData) {
                    vehicleData.onNightModeChanged(isTunnelModeOn);
                }
                break;
            default:
                MySpinLogger.logWarning(logTag, "MySpinStackV10x/can't handle a client state packet: " + packet);
                break;
        }
    }

    /**
     * Handles a phone call status packet from the IVI
     * @param p the received packet
     */
    private void handlePhoneCallStatus(final PhoneCallStatusPacket p) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/handlePhoneCallStatusMessage");
        eventDelegate.onPhoneCallStatusChanged(p.status);
    }

    /**
     * Handles a Block mode packet
     * @param p the received packet
     */
    private void handleBlockMode(final BlockModePacket p) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleBlockModeMessage");
        // Only stored, so the most recent block mode packet wins.
        blockMode = p.mode;
    }

    /**
     * Handles a Voice Control status packet
     * @param p the received packet
     */
    private void handleVoiceSessionStatus(final VoiceSessionPacket p) {
        // Voice session status and voice support info are both passed to eventDelegate unchanged,
        // without any interpretation here.
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleVoiceSessionStatus VoiceControl status: " + p.status + " Constraints: " + p.constraints);
        eventDelegate.handleVoiceSessionStatus(p.status, p.constraints);
    }

    /**
     * Handles a Voice Control support info packet
     * @param p the received packet
     */
    private void handleVoiceSupportInfo(final VoiceSupportPacket p) {
        MySpinLogger.logDebug(logTag, "MySpinStackV10x/handleVoiceSupportInfo info: " + p.info + " Constraints: " + p.constraints);
        eventDelegate.handleVoiceSupportInfo(p.info, p.constraints);
    }

    /**
     * Hook for the client data as received in the handshake, currently no checks are done
     * @param cd the client data object as received in the handshake
     */
    private static void validateClientData(final ClientData cd) {
    }

    /**
     * Returns a readable name for a soft key event type
     */
    @Override
    public String getEventTypeString(final int eventType) {
        // Uses the same event type numbering as handleKeyEvent: 1 is pressed and 2 is released.
        switch (eventType) {
            case 1:
                return "pressed";
            case 2:
                return "released";
            default:
                return "unknown event type";
        }
    }
}
