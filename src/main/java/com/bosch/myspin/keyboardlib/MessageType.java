package com.bosch.myspin.keyboardlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Types of messages which can be transferred between the phone and the head unit
 */
public enum MessageType implements ProtocolValue {

    /** Detect request message. */
    PHONE_DETECT_REQUEST("phoneDetectRequest", Collections.<MessageField>emptyList()),

    /** Detect response message. */
    IVI_DETECT_RESPONSE("iviDetectResponse", Collections.<MessageField>emptyList()),

    /** Initialise request message. */
    PHONE_INIT_REQUEST("phoneInitRequest", Arrays.asList(
                    MessageField.REGION_CODE, MessageField.VERSION, MessageField.PHONE_OS)),

    /** Initialisation response message. */
    IVI_INIT_RESPONSE("iviInitResponse", Arrays.asList(
                    MessageField.VERSION, MessageField.CUSTOMER_ID, MessageField.CONNECTION_TYPE,
                            MessageField.AUTHENTICATION_TYPE)),

    /** Region changed notification message. */
    PHONE_REGION_CHANGED_NOTIFICATION("phoneRegionChangedNotification",
                    Collections.singletonList(MessageField.REGION_CODE)),

    /** Phone unknown message type notification message. */
    PHONE_UNKNOWN_TYPE_NOTIFICATION("phoneUnknownTypeNotification", Collections.singletonList(
                    MessageField.UNKNOWN_TYPE)),

    /** IVI unknown message type notification message. */
    IVI_UNKNOWN_TYPE_NOTIFICATION("iviUnknownTypeNotification", Collections.singletonList(
                    MessageField.UNKNOWN_TYPE)),

    /** Wireless Access Point connection message. */
    PHONE_WLAN_AP_CONNECTION_REQUEST("phoneWlanAPConnectionRequest", Collections.<MessageField>emptyList()),

    /** Wireless Access Point connection response message. */
    IVI_WLAN_AP_CONNECTION_RESPONSE("iviWlanAPConnectionResponse", Arrays.asList(
                    MessageField.SSID, MessageField.FREQUENCY_BAND, MessageField.PASSWORD)),

    /** Wireless Point-to-Point connection message. */
    PHONE_WLAN_P2P_PBC_CONNECTION_REQUEST("phoneWlanP2PPbcConnectionRequest",
                    Collections.singletonList(MessageField.DEVICE_NAME)),

    /** Wireless Point-to-Point connection response message. */
    IVI_WLAN_P2P_PBC_CONNECTION_RESPONSE("iviWlanP2PPbcConnectionResponse",
                    Collections.singletonList(MessageField.DEVICE_NAME)),

    /** Wireless Point-to-Point PIN connection message. */
    PHONE_WLAN_P2P_PIN_CONNECTION_REQUEST("phoneWlanP2PPinConnectionRequest",
                    Collections.<MessageField>emptyList()),

    /** Wireless Point-to-Point PIN connection response message. */
    IVI_WLAN_P2P_PIN_CONNECTION_RESPONSE("iviWlanP2PPinConnectionResponse", Arrays.asList(
                    MessageField.DEVICE_NAME, MessageField.FREQUENCY_BAND, MessageField.PIN)),

    /** Wireless state request message. */
    PHONE_WLAN_STATE_REQUEST("phoneWlanStateRequest", Collections.<MessageField>emptyList()),

    /** Wireless IVI state response message. */
    IVI_WLAN_STATE_RESPONSE("iviWlanStateResponse", Collections.singletonList(
                    MessageField.IVI_WLAN_STATE)),

    /** Wireless IVI state request message. */
    IVI_WLAN_STATE_REQUEST("iviWlanStateRequest", Collections.<MessageField>emptyList()),

    /** Wireless phone state response message. */
    PHONE_WLAN_STATE_RESPONSE("phoneWlanStateResponse", Collections.singletonList(
                    MessageField.PHONE_WLAN_STATE)),

    /** Wireless phone state notification message. */
    PHONE_WLAN_STATE_NOTIFICATION("phoneWlanStateNotification", Collections.singletonList(
                    MessageField.PHONE_WLAN_STATE)),

    /** Wireless IVI state notification message. */
    IVI_WLAN_STATE_NOTIFICATION("iviWlanStateNotification", Collections.singletonList(
                    MessageField.IVI_WLAN_STATE)),

    /** Wireless phone error notification message. */
    PHONE_ERROR_NOTIFICATION("phoneErrorNotification", Collections.singletonList(
                    MessageField.PHONE_ERROR)),

    /** Wireless IVI error notification message. */
    IVI_ERROR_NOTIFICATION("iviErrorNotification", Collections.singletonList(MessageField.IVI_ERROR)),

    /** wireless device info request message. */
    PHONE_WLAN_INFO_REQUEST("wlanInfo", Arrays.asList(
                    MessageField.V2_VERSION, MessageField.ID, MessageField.V2_TYPE,
                    MessageField.V2_NAME, MessageField.MAC)),

    /** wireless device info response message. */
    IVI_WLAN_INFO_RESPONSE("wlanInfo", Arrays.asList(
                    MessageField.V2_VERSION, MessageField.ID, MessageField.V2_TYPE,
                    MessageField.V2_NAME, MessageField.MAC, MessageField.V2_STATUS)),

    /** Unknown message. */
    IVI_UNKNOWN_MESSAGE("unknownMessage", Arrays.asList(
                    MessageField.V2_VERSION, MessageField.ID, MessageField.V2_TYPE,
                    MessageField.V2_STATUS, MessageField.V2_REASON));

    /**
     * The name which will be used when sending the field name via the Myspin protocol.
     */
    private final String name;

    /**
     * Payload fields a message of this type must carry, with no extra keys. hasValidStructure
     * checks key count and presence, so order does not matter. An empty list means the payload
     * must be an empty object.
     */
    private final List<MessageField> fields;

    /**
     * The list is stored as given, not copied.
     */
    MessageType(final String name, final List<MessageField> fields) {
        this.name = name;
        this.fields = fields;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns a new ArrayList on each call, so callers may change it. The backing lists from
     * Arrays.asList, emptyList and singletonList are shared by every use of the constant and
     * cannot grow.
     */
    public final List<MessageField> getFields() {
        return new ArrayList<>(fields);
    }

    /**
     * @return The type for the given name or null if the type couldn't be found.
     */
    public static MessageType fromName(final String name) {
        // PHONE_WLAN_INFO_REQUEST and IVI_WLAN_INFO_RESPONSE share the name "wlanInfo". The loop
        // follows declaration order, so that name always resolves to PHONE_WLAN_INFO_REQUEST.
        for (MessageType type : values()) {
            // Comparing from the constant's side means a null argument matches nothing and yields
            // null.
            if (type.name.equals(name)) {
                return type;
            }
        }
        // Unknown names give null rather than an exception, so callers must check for it.
        return null;
    }
}
