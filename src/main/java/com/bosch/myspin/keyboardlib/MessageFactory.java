package com.bosch.myspin.keyboardlib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract factory class to be implemented for the different protocol versions v2 and v3.
 */
public abstract class MessageFactory {

    /**
     * Create the detect request, which the app has to send on connection.
     */
    public static String createDetectRequest(final String messageId) throws JsonObjectCreationException {
        // The detect request is flat: version is the string "3" at top level and there is no
        // payload. The init request instead nests version as the integer 3.
        JSONObject json = new JSONObject();
        try {
            json.put(MessageField.VERSION.getName(), "3");
            json.put(MessageField.ID.getName(), messageId);
            json.put(MessageField.TYPE.getName(), MessageType.PHONE_DETECT_REQUEST.getName());
            return json.toString();
        } catch (JSONException e) {
            // No IviMessage exists yet, so the exception carries null.
            throw new JsonObjectCreationException(e.getMessage(), null);
        }
    }

    /**
     * @return One of the following messages:
     *         {@link MessageType#IVI_INIT_RESPONSE IVI_INIT_RESPONSE},
     *         {@link MessageType#IVI_DETECT_RESPONSE IVI_DETECT_RESPONSE}
     * @throws JsonParseException if the string to be parsed is not a valid Json string.
     * @throws MessageStructureException if message is corrupted or does not have the required structure
     *          to determine the version, id and type.
     */
    public static IviMessage parseIviResponse(final String json)
                    throws JsonParseException, MessageStructureException {
        // The presence of the V2_VERSION field decides the branch. With it the reply is treated as
        // coming from a v2 head unit; without it, as a v3 detect response.
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(MessageField.V2_VERSION.getName())) {
                String version = getString(jsonObject, MessageField.V2_VERSION.getName());
                // getString throws for a missing or mistyped field. Null only comes from a
                // JSONException swallowed in getValue.
                if (version == null) {
                    throw new MessageStructureException(
                            "No version set", json);
                }
                // The whole object must match IVI_UNKNOWN_MESSAGE exactly: version, id, type,
                // status and reason, with no other keys.
                if(!hasValidStructure(jsonObject, MessageType.IVI_UNKNOWN_MESSAGE)) {
                    throw new MessageStructureException(
                            "Wrong structure for v2 message", json);
                }

                String messageId = getString(jsonObject, MessageField.ID.getName());
                if (messageId == null || messageId.isEmpty()) {
                    throw new MessageStructureException(
                            "Message ID is not set", json);
                }

                String messageStatus = getString(jsonObject, MessageField.V2_STATUS.getName());
                // Only a NOK status is accepted on this path; any other status fails as a
                // structure error.
                if (messageStatus == null || MessageStatus.fromName(messageStatus) != MessageStatus.NOK) {
                    throw new MessageStructureException(
                            "Wrong message status", json);
                }

                // A v2 head unit is answered as if it sent a v3 init response with P2P and PBC
                Map<String, Object> messageMap = new HashMap<>();
                // Stored as the Integer 2, the same type parseInitResponse stores as 3, so readers
                // can tell the versions apart by value.
                messageMap.put(MessageField.VERSION.getName(), 2);
                messageMap.put(MessageField.CUSTOMER_ID.getName(), "MBA");
                messageMap.put(MessageField.CONNECTION_TYPE.getName(), ConnectionType.P2P.getName());
                messageMap.put(MessageField.AUTHENTICATION_TYPE.getName(), AuthenticationType.PBC.getName());

                return new IviMessage(messageId, MessageType.IVI_INIT_RESPONSE, messageMap);
            } else {
                // On the v3 path only id and type are checked; any further keys are ignored.
                String messageId = getString(jsonObject, MessageField.ID.getName());
                if (messageId == null || messageId.isEmpty()) {
                    throw new MessageStructureException(
                            "Message id not set", json);
                }

                String type = getString(jsonObject, MessageField.TYPE.getName());
                if (type == null || MessageType.fromName(type) != MessageType.IVI_DETECT_RESPONSE) {
                    throw new MessageStructureException(
                            "Type not " + MessageType.IVI_DETECT_RESPONSE.getName(), json);
                }

                return new IviMessage(messageId, MessageType.IVI_DETECT_RESPONSE, new HashMap<String, Object>());
            }


        } catch (JSONException e) {
            throw new JsonParseException(e.getMessage(), json);
        }
    }

    /**
     * Create the init request for the protocol v3.
     */
    public static String createInitRequest(final String messageId, final String regionCode)
                    throws JsonObjectCreationException {
        // There is no top-level version here. The integer 3 goes into the payload, and
        // parseInitResponse expects the reply in the same layout.
        JSONObject json = new JSONObject();
        try {

            json.put(MessageField.ID.getName(), messageId);
            json.put(MessageField.TYPE.getName(), MessageType.PHONE_INIT_REQUEST.getName());

            Map<String, Object> payload = new HashMap<>();
            payload.put(MessageField.REGION_CODE.getName(), regionCode);
            payload.put(MessageField.VERSION.getName(), 3);
            payload.put(MessageField.PHONE_OS.getName(), PhoneOs.ANDROID.getName());
            JSONObject payloadJson = new JSONObject(payload);
            json.put(MessageField.PAYLOAD.getName(), payloadJson);
            return json.toString();
        } catch (JSONException e) {
            throw new JsonObjectCreationException(e.getMessage(), null);
        }
    }

    /**
     * Parses a v3 init response. The payload must hold exactly version, customer id, connection
     * type and authentication type, each with its declared type, and version must be 3.
     */
    public static IviMessage parseInitResponse(final String json)
            throws JsonParseException, MessageStructureException {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String messageId = getString(jsonObject, MessageField.ID.getName());
            if (messageId == null || messageId.isEmpty()) {
                throw new MessageStructureException("Message id not set", json);
            }

            String type = getString(jsonObject, MessageField.TYPE.getName());
            if (type == null || MessageType.fromName(type) != MessageType.IVI_INIT_RESPONSE) {
                throw new MessageStructureException("Type not " + MessageType.IVI_INIT_RESPONSE.getName(), json);
            }

            JSONObject payloadJsonObject = getJsonObject(jsonObject, MessageField.PAYLOAD.getName());
            // After this exact structure check, the getters below cannot hit a missing or mistyped
            // field.
            if (payloadJsonObject == null || !hasValidStructure(payloadJsonObject, MessageType.IVI_INIT_RESPONSE)) {
                throw new MessageStructureException("Payload structure invalid for v3", json);
            }

            Integer version = getInteger(payloadJsonObject, MessageField.VERSION.getName());
            String customerId = getString(payloadJsonObject, MessageField.CUSTOMER_ID.getName());
            String phoneType = getString(payloadJsonObject, MessageField.CONNECTION_TYPE.getName());
            String authenticationType = getString(payloadJsonObject, MessageField.AUTHENTICATION_TYPE.getName());

            // The null test comes first because comparing with 3 unboxes the Integer.
            if (version == null || version != 3) {
                throw new MessageStructureException("Wrong version number.", json);
            }

            Map<String, Object> messageMap = new HashMap<>();
            messageMap.put(MessageField.VERSION.getName(), version);
            messageMap.put(MessageField.CUSTOMER_ID.getName(), customerId);
            messageMap.put(MessageField.CONNECTION_TYPE.getName(), phoneType);
            messageMap.put(MessageField.AUTHENTICATION_TYPE.getName(), authenticationType);

            return new IviMessage(messageId, MessageType.IVI_INIT_RESPONSE, messageMap);

        } catch (JSONException e) {
            throw new JsonParseException(e.getMessage(), json);
        }
    }

    /**
     * @param json the Json object, which contains the desired field
     * @param fieldName the field name, for which the value should be retrieved
     * @return the non-null field value
     * @throws MessageStructureException <ul>
     *                                          <li> if the Json object doesn't contain an entry who's name matches the
     *                                          given field name </li>
     *                                          <li> the entry with the given field name and the type doesn't match the
     *                                          one specified in the given message field </li>
     *                                      </ul>
     */
    static String getString(final JSONObject json, final String fieldName)
            throws MessageStructureException {

        return (String) getValue(json, fieldName, String.class);
    }

    /**
     * @param json the Json object, which contains the desired field
     * @param fieldName the field name, for which the value should be retrieved
     * @return the non-null field value
     * @throws MessageStructureException <ul>
     *                                          <li> if the Json object doesn't contain an entry who's name matches the
     *                                          given field name </li>
     *                                          <li> the entry with the given field name and the type doesn't match the
     *                                          one specified in the given message field </li>
     *                                      </ul>
     */
    private static Integer getInteger(final JSONObject json, final String fieldName)
            throws MessageStructureException {
        // Only an Integer is accepted. A number org.json reads as Long or Double, such as 3.0,
        // fails the type check.
        return (Integer) getValue(json, fieldName, Integer.class);
    }

    /**
     * @param json the Json object from which the mapping should be extracted.
     * @param fieldName the field name, for which the value should be retrieved
     * @return The JSONObject described by the mapping.
     * @throws MessageStructureException if the Json object doesn't contain an entry who's name
     *         matches the given field name.
     */
    static JSONObject getJsonObject(final JSONObject json, final String fieldName)
            throws MessageStructureException {
        return (JSONObject) getValue(json, fieldName, JSONObject.class);
    }

    /**
     * Throws for a missing key or for a value of another type, including JSON null. Returns null
     * only when json.get throws a JSONException, which is why callers also test for null.
     */
    private static Object getValue(final JSONObject json, final String fieldName,
                                   final Class type) throws MessageStructureException {

        try {
            if (!json.has(fieldName)) {
                throw new MessageStructureException(
                        fieldName  + " entry is missing.", json.toString());
            }

            Object result = json.get(fieldName);
            if (!type.isInstance(result)) {
                throw new MessageStructureException(
                        fieldName + " entry doesn't have the correct data type.", json.toString());
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Method to check that a JSON object contains exactly the fields of the given message type
     * with values of the expected types.
     */
    static boolean hasValidStructure(final JSONObject json, final MessageType type) {
        // The key count must equal the field count, so an extra key fails even when all required
        // keys are present. For example, an IVI_INIT_RESPONSE payload with five keys is rejected.
        List<MessageField> fields = type.getFields();
        if (json.length() != fields.size()) {
            return false;
        }
        for (MessageField field : fields) {

            // Check if the message contains the field
            String fieldName = field.getName();
            if (!json.has(fieldName)) {
                return false;
            }

            // Check if the message contains the field with the correct type
            try {
                Object value = json.get(fieldName);
                Class<?> fieldType = field.getType();
                boolean ok;
                // Types are matched strictly: an Integer field does not accept a Long or Double,
                // and a Boolean field does not accept the string "true".
                if (fieldType == String.class && value instanceof String) {
                    ok = true;
                } else if (fieldType == Integer.class && value instanceof Integer) {
                    ok = true;
                } else if (fieldType == Boolean.class && value instanceof Boolean) {
                    ok = true;
                } else if (fieldType.isEnum() && value instanceof String) {
                    Set<String> validValues = toEnumNameSet(fieldType.getEnumConstants());
                    // An enum that does not implement ProtocolValue yields null, and the field is
                    // then rejected.
                    ok = validValues != null && validValues.contains(value);
                } else {
                    ok = false;
                }
                if (!ok) {
                    return false;
                }
            } catch (JSONException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a set of the enum constants as names.
     *
     * @return null if the enum doesn't implement the {@link ProtocolValue} interface.
     */
    private static Set<String> toEnumNameSet(final Object[] enumConstants) {
        // getEnumConstants returns an array of the enum's own type. Through array covariance, that
        // array counts as a ProtocolValue[] only when the enum implements the interface.
        if (enumConstants instanceof ProtocolValue[]) {
            Set<String> result =  new HashSet<>();
            for (ProtocolValue protocolValue : (ProtocolValue[]) enumConstants) {
                result.add(protocolValue.getName());
            }
            return result;
        }
        return null;
    }

    /**
     * Create methods for messages a protocol version cannot express throw
     * UnsupportedMessageException. V2MessageFactory does so for every one except
     * createP2pPbcConnectionRequest.
     */
    public abstract IviMessage createPhoneWlanStateRequest() throws UnsupportedMessageException;

    public abstract IviMessage createPhoneErrorNotification(ErrorCode error)
            throws UnsupportedMessageException;

    public abstract IviMessage createPhoneWlanStateNotification(PhoneWlanState state)
            throws UnsupportedMessageException;

    public abstract IviMessage createPhoneWlanStateResponse(String messageId, PhoneWlanState state)
            throws UnsupportedMessageException;

    public abstract String serialize(IviMessage message) throws JsonObjectCreationException;

    public abstract IviMessage createApConnectionRequest() throws UnsupportedMessageException;

    public abstract IviMessage createP2pPinConnectionRequest() throws UnsupportedMessageException;

    /**
     * Parses a message received from the head unit.
     */
    public abstract IviMessage parseMessage(String json)
            throws JsonParseException, UnknownMessageTypeException, MessageStructureException;

    public abstract IviMessage createPhoneUnknownTypeNotification(String type)
            throws UnsupportedMessageException;

    public abstract IviMessage createP2pPbcConnectionRequest(String deviceName)
            throws UnsupportedMessageException;
}
