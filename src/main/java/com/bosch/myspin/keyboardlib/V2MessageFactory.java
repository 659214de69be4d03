/*
 * Implements protocol v2, where messages are flat JSON objects and the only exchange is a device
 * info request answered by a device info reply with an OK or NOK status. parseMessage maps the
 * reply onto the v3 message types, a PBC connection response on OK and IVI_UNKNOWN_MESSAGE on NOK,
 * so callers can handle both versions alike. Of the create methods, only
 * createP2pPbcConnectionRequest builds a message; the others throw UnsupportedMessageException
 * naming the message type. serialize writes version, id, type and payload entries side by side at
 * the top level.
 */
package com.bosch.myspin.keyboardlib;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete factory class implementing the protocol v2.
 */
public class V2MessageFactory extends MessageFactory {

    @Override
    public IviMessage parseMessage(final String json) throws JsonParseException, MessageStructureException {
        try {
            JSONObject jsonObject = new JSONObject(json);

            // The status is read first because it decides which field set the rest of the message
            // is checked against; a missing or non-string status already raises
            // MessageStructureException inside getString.
            String messageStatus = getString(jsonObject, MessageField.V2_STATUS.getName());
            if (messageStatus == null || messageStatus.isEmpty()) {
                throw new MessageStructureException("Status entry cannot be empty", json);
            }
            MessageStatus status = MessageStatus.fromName(messageStatus);

            String version;
            String messageId;
            String messageName;
            String messageMac;
            String messageType;

            // For OK, hasValidStructure requires exactly the six fields of IVI_WLAN_INFO_RESPONSE,
            // so any extra field (such as a reason) is rejected.
            if (status == MessageStatus.OK) {
                if(!hasValidStructure(jsonObject, MessageType.IVI_WLAN_INFO_RESPONSE)) {
                    throw new MessageStructureException(
                            "Invalid message structure", json);
                }

                version = getString(jsonObject, MessageField.V2_VERSION.getName());
                messageId = getString(jsonObject, MessageField.ID.getName());
                messageName = getString(jsonObject, MessageField.V2_NAME.getName());
                messageMac = getString(jsonObject, MessageField.MAC.getName());
                messageType = getString(jsonObject, MessageField.V2_TYPE.getName());

                // The version is compared as the string "2"; the number 2 would not match.
                if(!"2".equals(version)) {
                    throw new MessageStructureException(
                            "Wrong version number for v2", json);
                }

                // Both info message types share the name "wlanInfo", so this check accepts either;
                // the field count checked above is what tells the reply (six fields, with status)
                // from the request (five).
                if (!MessageType.IVI_WLAN_INFO_RESPONSE.getName().equals(messageType)) {
                    throw new MessageStructureException(
                            "Wrong message type", json);
                }

                // getString returns null only when the JSON lookup itself fails; a missing or
                // wrongly typed field has already thrown, so these checks mainly reject an empty
                // id.
                if (messageId == null || messageId.isEmpty()) {
                    throw new MessageStructureException("Id entry cannot be empty", json);
                }

                if(messageName == null || messageMac == null) {
                    throw new MessageStructureException("name and mac are mandatory", json);
                }

                // The v2 name is stored under the v3 DEVICE_NAME key and the MAC is kept, so the
                // result looks like an IVI_WLAN_P2P_PBC_CONNECTION_RESPONSE with an extra MAC
                // entry.
                Map<String, Object> stringObjectMap = new HashMap<>();
                stringObjectMap.put(MessageField.DEVICE_NAME.getName(), messageName);
                stringObjectMap.put(MessageField.MAC.getName(), messageMac);
                return new IviMessage(messageId, MessageType.IVI_WLAN_P2P_PBC_CONNECTION_RESPONSE,
                        stringObjectMap);

            } else if (status == MessageStatus.NOK) {
                // For NOK, the message must have exactly the five IVI_UNKNOWN_MESSAGE fields:
                // version, id, type, status and reason.
                if(!hasValidStructure(jsonObject, MessageType.IVI_UNKNOWN_MESSAGE)) {
                    throw new MessageStructureException(
                            "Invalid message structure", json);
                }

                version = getString(jsonObject, MessageField.V2_VERSION.getName());
                messageId = getString(jsonObject, MessageField.ID.getName());
                String messageReason = getString(jsonObject, MessageField.V2_REASON.getName());
                messageType = getString(jsonObject, MessageField.V2_TYPE.getName());

                if (version == null || messageType == null) {
                    throw new MessageStructureException(
                            "Version or type cannot be null", json);
                }

                if (messageId == null || messageId.isEmpty()) {
                    throw new MessageStructureException("Id entry cannot be empty", json);
                }

                if (messageReason == null) {
                    throw new MessageStructureException("Reason cannot be null", json);
                }

                // The rejected type, version and reason are kept so the caller can see which
                // message the head unit refused and why.
                Map<String, Object> stringObjectMap = new HashMap<>();
                stringObjectMap.put(MessageField.UNKNOWN_TYPE.getName(), messageType);
                stringObjectMap.put(MessageField.V2_UNKNOWN_VERSION.getName(), version);
                stringObjectMap.put(MessageField.V2_REASON.getName(), messageReason);

                return new IviMessage(messageId, MessageType.IVI_UNKNOWN_MESSAGE, stringObjectMap);

            } else {
                // Any status other than OK or NOK, for example an unrecognised string, ends here.
                throw new MessageStructureException("No protocol v2 message", json);
            }

        } catch (JSONException e) {
            throw new JsonParseException(e.getMessage(), json);
        }
    }

    @Override
    public IviMessage createPhoneUnknownTypeNotification(final String type)
            throws UnsupportedMessageException {
        throw new UnsupportedMessageException(
                "createPhoneUnknownTypeMessage",
                MessageType.PHONE_UNKNOWN_TYPE_NOTIFICATION);
    }

    @Override
    public IviMessage createPhoneWlanStateRequest()
            throws UnsupportedMessageException {
        throw new UnsupportedMessageException(
                "createPhoneWlanStateRequestMessage",
                MessageType.PHONE_WLAN_STATE_REQUEST);
    }

    @Override
    public IviMessage createPhoneWlanStateNotification(PhoneWlanState state)
            throws UnsupportedMessageException {
        throw new UnsupportedMessageException(
                "createPhoneWlanStateNotificationMessage",
                MessageType.PHONE_WLAN_STATE_NOTIFICATION);
    }

    @Override
    public IviMessage createPhoneWlanStateResponse(final String messageId,
                                                   final PhoneWlanState state)
            throws UnsupportedMessageException {
        throw new UnsupportedMessageException(
                "createPhoneWlanStateResponseMessage",
                MessageType.PHONE_WLAN_STATE_RESPONSE);
    }

    @Override
    public IviMessage createPhoneErrorNotification(final ErrorCode error)
            throws UnsupportedMessageException {
        throw new UnsupportedMessageException(
                "createPhoneErrorNotificationMessage",
                MessageType.PHONE_ERROR_NOTIFICATION);
    }

    @Override
    public IviMessage createApConnectionRequest() throws UnsupportedMessageException {
        throw new UnsupportedMessageException(
                "createApConnectionRequestMessage",
                MessageType.PHONE_WLAN_AP_CONNECTION_REQUEST);
    }

    @Override
    public IviMessage createP2pPbcConnectionRequest(final String deviceName) {
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put(MessageField.V2_NAME.getName(), deviceName);
        // A fixed MAC string is always sent in place of the device's own address.
        messageMap.put(MessageField.MAC.getName(), "02:00:00:00:00:00");
        // Each request gets a fresh random UUID as its id; the reply's id is read back by
        // parseMessage.
        return new IviMessage(UUID.randomUUID().toString(),
                MessageType.PHONE_WLAN_INFO_REQUEST, messageMap);
    }

    @Override
    public IviMessage createP2pPinConnectionRequest() throws UnsupportedMessageException {
        throw new UnsupportedMessageException(
                "createP2pConnectionRequestViaPinMessage",
                MessageType.PHONE_WLAN_P2P_PIN_CONNECTION_REQUEST);
    }

    @Override
    public String serialize(final IviMessage message) throws JsonObjectCreationException {
        JSONObject json = new JSONObject();
        try {
            // inject message specific fields into json
            json.put(MessageField.VERSION.getName(), "2");
            json.put(MessageField.ID.getName(), message.getId());
            json.put(MessageField.TYPE.getName(), message.getType().getName());

            // inject protocol specific fields into json
            for (Map.Entry<String, Object> entry : message.getPayload().entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }

            return json.toString();
        } catch (JSONException e) {
            // The original message is attached to the exception so the failing message can be
            // identified.
            throw new JsonObjectCreationException(e.getMessage(), message);
        }
    }
}
