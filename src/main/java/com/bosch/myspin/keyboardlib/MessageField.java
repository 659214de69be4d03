/*
 * Lists the JSON fields of the setup messages, each pairing a key with the Java type its value
 * must have. Several constants share a key but differ in type, such as VERSION and V2_VERSION on
 * "version". So a field must be chosen by protocol version, not looked up by its key.
 */
package com.bosch.myspin.keyboardlib;

import org.json.JSONObject;

/**
 * Fields of the Bluetooth setup protocol messages: the JSON key and the type of its value. An enum
 * type stands for a String that must be one of the enum's {@link ProtocolValue} names.
 */
public enum MessageField {

    ID("id", String.class),

    TYPE("type", String.class),

    PAYLOAD("payload", JSONObject.class),

    VERSION("version", Integer.class),

    REGION_CODE("regionCode", String.class),

    PHONE_OS("phoneOs", PhoneOs.class),

    CUSTOMER_ID("customerId", String.class),

    CONNECTION_TYPE("connectionType", ConnectionType.class),

    AUTHENTICATION_TYPE("authenticationType", AuthenticationType.class),

    UNKNOWN_TYPE("unknownType", String.class),

    SSID("ssid", String.class),

    FREQUENCY_BAND("frequencyBand", String.class),

    PASSWORD("password", String.class),

    DEVICE_NAME("deviceName", String.class),

    PIN("pin", String.class),

    IVI_WLAN_STATE("iviWlanState", WlanState.class),

    PHONE_WLAN_STATE("phoneWlanState", PhoneWlanState.class),

    PHONE_ERROR("phoneError", ErrorCode.class),

    IVI_ERROR("iviError", ErrorNotificationType.class),

    /** Protocol version 2 messages are flat and carry their version as a String. */
    V2_VERSION("version", String.class),

    /**
     * Same key and type as TYPE, kept as a separate constant for version 2 messages.
     */
    V2_TYPE("type", String.class),

    V2_NAME("name", String.class),

    V2_STATUS("status", MessageStatus.class),

    V2_REASON("reason", String.class),

    /** Only used inside the app to hand on the version of an unknown version 2 message. */
    V2_UNKNOWN_VERSION("unknownVersion", String.class),

    MAC("mac", String.class);

    /**
     * The key as written in the JSON. It can repeat across constants, so it does not identify a
     * constant.
     */
    private final String name;

    private final Class<?> type;

    /**
     * Both values are set once here and returned unchanged by the getters.
     */
    MessageField(final String name, final Class<?> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * @return The JSON key of the field.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The type of the field's value.
     */
    public Class<?> getType() {
        return type;
    }
}
