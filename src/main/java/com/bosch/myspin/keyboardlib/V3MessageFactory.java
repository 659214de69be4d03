/*
 * Implements protocol v3, where every message is a JSON object with exactly an id, a type and a
 * nested payload. parseMessage checks this envelope, resolves the type by name and validates the
 * payload against that type's field list before copying it into an IviMessage. Each create method
 * builds an IviMessage with the payload for one phone message type, and serialize turns any
 * IviMessage back into the id/type/payload envelope. Every create method supports its message
 * type, unlike the v2 factory.
 */
package com.bosch.myspin.keyboardlib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete factory class implementing the protocol v3.
 */
public class V3MessageFactory extends MessageFactory {

    @Override
    public IviMessage parseMessage(final String json) throws JsonParseException,
                    UnknownMessageTypeException, MessageStructureException {

        try {
            JSONObject jsonObject = new JSONObject(json);

            List<MessageField> requiredFields = Arrays.asList(
                            MessageField.ID, MessageField.TYPE, MessageField.PAYLOAD);

            // The field count is checked before the names, so a message with four fields fails
            // with "Too many fields" even if all three required names are present.
            if (jsonObject.length() < requiredFields.size()) {
                throw new MessageStructureException("Missing required fields", json);
            } else if (jsonObject.length() > requiredFields.size()) {
                throw new MessageStructureException("Too many fields", json);
            }

            for (MessageField field : requiredFields) {
                if (!jsonObject.has(field.getName())) {
                    throw new MessageStructureException(
                            "Field " + field.getName() + " missing", json);
                }
            }

            String messageId = getString(jsonObject, MessageField.ID.getName());
            String typeString = getString(jsonObject, MessageField.TYPE.getName());

            if (messageId == null || messageId.isEmpty()) {
                throw new MessageStructureException("Message id not set", json);
            }

            if (typeString == null || typeString.isEmpty()) {
                throw new MessageStructureException("No type set", json);
            }

            // fromName returns the first type with a matching name, so "wlanInfo" resolves to
            // PHONE_WLAN_INFO_REQUEST, whose field list is the v2 one.
            MessageType type = MessageType.fromName(typeString);
            if (type == null) {
                // The unrecognised type string is carried in the exception so the caller can pass
                // it to createPhoneUnknownTypeNotification.
                throw new UnknownMessageTypeException("Unknown type", json, typeString);
            }

            JSONObject payloadJsonObject = getJsonObject(jsonObject, MessageField.PAYLOAD.getName());
            // The payload must contain exactly the fields listed for the resolved type; for
            // example an iviWlanStateResponse payload must hold only the IVI_WLAN_STATE entry,
            // with a valid value for it.
            if (payloadJsonObject == null || !hasValidStructure(payloadJsonObject, type)) {
                throw new MessageStructureException("The message's payload is not valid", json);
            }

            Map<String, Object> messageMap = new HashMap<>();
            // Values are copied as returned by the JSON library, so a nested object would stay a
            // JSONObject in the map.
            for (Iterator<?> iter = payloadJsonObject.keys(); iter.hasNext();) {
                String key = (String) iter.next();
                Object value = payloadJsonObject.get(key);
                messageMap.put(key, value);
            }
            return new IviMessage(messageId, type, messageMap);
        } catch (JSONException e) {
            throw new JsonParseException(e.getMessage(), json);
        }
    }

    @Override
    public IviMessage createPhoneUnknownTypeNotification(final String messageType) {
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(MessageField.UNKNOWN_TYPE.getName(), messageType);

        return new IviMessage(UUID.randomUUID().toString(),
                MessageType.PHONE_UNKNOWN_TYPE_NOTIFICATION, messageMap);
    }

    @Override
    public IviMessage createPhoneWlanStateRequest() {
        Map<String, Object> messageMap = new HashMap<>();
        return new IviMessage(UUID.randomUUID().toString(),
                MessageType.PHONE_WLAN_STATE_REQUEST, messageMap);
    }

    @Override
    public IviMessage createPhoneWlanStateNotification(final PhoneWlanState state) {
        Map<String, Object> messageMap = new HashMap<>();
        // The state is sent by its protocol name, not the enum constant name; a null state throws
        // a NullPointerException here.
        messageMap.put(MessageField.PHONE_WLAN_STATE.getName(), state.getName());

        return new IviMessage(UUID.randomUUID().toString(),
                MessageType.PHONE_WLAN_STATE_NOTIFICATION, messageMap);
    }

    @Override
    public IviMessage createPhoneWlanStateResponse(final String messageId, final PhoneWlanState state) {
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(MessageField.PHONE_WLAN_STATE.getName(), state.getName());

        // A response reuses the id of the request it answers instead of a new UUID.
        return new IviMessage(messageId, MessageType.PHONE_WLAN_STATE_RESPONSE, messageMap);
    }

    @Override
    public IviMessage createPhoneErrorNotification(final ErrorCode error) {
        Map<String, Object> messageMap = new HashMap<>();
        // The protocol name of the error code is sent, for example "TIMEOUT" for
        // ErrorCode.TIMEOUT.
        messageMap.put(MessageField.PHONE_ERROR.getName(), error.getName());

        return new IviMessage(UUID.randomUUID().toString(),
                MessageType.PHONE_ERROR_NOTIFICATION, messageMap);
    }

    @Override
    public IviMessage createApConnectionRequest() {
        Map<String, Object> messageMap = new HashMap<>();

        return new IviMessage(
                UUID.randomUUID().toString(),
                MessageType.PHONE_WLAN_AP_CONNECTION_REQUEST,
                messageMap);
    }

    @Override
    public IviMessage createP2pPbcConnectionRequest(final String deviceName) {
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(MessageField.DEVICE_NAME.getName(), deviceName);

        // New messages get a random UUID as id; only createPhoneWlanStateResponse takes its id
        // from the caller.
        return new IviMessage(UUID.randomUUID().toString(),
                MessageType.PHONE_WLAN_P2P_PBC_CONNECTION_REQUEST, messageMap);
    }

    @Override
    public IviMessage createP2pPinConnectionRequest() {
        Map<String, Object> messageMap = new HashMap<>();

        return new IviMessage(
                UUID.randomUUID().toString(),
                MessageType.PHONE_WLAN_P2P_PIN_CONNECTION_REQUEST,
                messageMap);
    }

    @Override
    public String serialize(final IviMessage message) throws JsonObjectCreationException {
        JSONObject json = new JSONObject();
        try {
            // inject message specific fields into json
            json.put(MessageField.ID.getName(), message.getId());
            json.put(MessageField.TYPE.getName(), message.getType().getName());

            // inject protocol specific fields into json
            JSONObject payload = new JSONObject(message.getPayload());
            for (Map.Entry<String, Object> entry : message.getPayload().entrySet()) {
                payload.put(entry.getKey(), entry.getValue());
            }
            // The payload is nested under the payload key, matching the envelope that parseMessage
            // expects, so a serialized message has exactly the three top-level fields it checks
            // for.
            json.put(MessageField.PAYLOAD.getName(), payload);

            return json.toString();
        } catch (JSONException e) {
            // The message being serialized is attached to the exception so the failure can be
            // traced to it.
            throw new JsonObjectCreationException(e.getMessage(), message);
        }
    }
}
