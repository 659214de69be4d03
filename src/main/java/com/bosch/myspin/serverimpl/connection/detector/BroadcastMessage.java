/*
 * Parses a JSON broadcast body in the constructor into two hostnames, a port, a version and an
 * Identification holding four required string fields. Any missing or malformed field throws
 * JSONException, so every constructed instance has at least one hostname and a complete
 * identification.
 */
package com.bosch.myspin.serverimpl.connection.detector;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The broadcast message model class. The broadcast message contains data struct, such as hostname, port and an
 * identification.
 */
public class BroadcastMessage {
    private String hostname;
    private String hostnameV6;
    private int version;
    private int port;

    private Identification identification;

    public static class Identification {
        private Map<Whitelist.FilterKey, String> values;

        private void parse(JSONObject json) throws JSONException {
            // All four keys are required, and getString throws if one is absent. After parsing,
            // hasKey is therefore true for exactly these four keys.
            values = new HashMap<Whitelist.FilterKey, String>();
            values.put(Whitelist.FilterKey.MANUFACTURER, json.getString("manufacturer"));
            values.put(Whitelist.FilterKey.MODEL, json.getString("model"));
            values.put(Whitelist.FilterKey.VENDOR, json.getString("vendor"));
            values.put(Whitelist.FilterKey.VERSION, json.getString("version"));
        }

        public String getValue(Whitelist.FilterKey filterKey) {
            return values.get(filterKey);
        }

        public boolean hasKey(Whitelist.FilterKey filterKey) {
            return values.containsKey(filterKey);
        }
    }

    /**
     * Parsing is eager: the constructor either yields a complete message or throws.
     */
    BroadcastMessage(String body) throws JSONException {
        JSONObject jsonObject = new JSONObject(body);
        parse(jsonObject);
    }

    private void parse(JSONObject json) throws JSONException {
        if (json.has("hostname")) {
            hostname = json.getString("hostname");
        }
        if (json.has("hostname_v6")) {
            hostnameV6 = json.getString("hostname_v6");
        }
        // Either hostname alone is enough; the message is rejected only when both are absent.
        if (hostname == null && hostnameV6 == null) {
            throw new JSONException("Broadcast does not contain a valid hostname");
        }
        // port and version are required integers, and a missing one throws JSONException.
        port = json.getInt("port");
        version = json.getInt("version");
        JSONObject identificationJson = json.getJSONObject("identification");
        identification = new Identification();
        identification.parse(identificationJson);
    }

    String getHostname() {
        return hostname;
    }

    String getHostnameV6() {
        return hostnameV6;
    }

    public int getPort() {
        return port;
    }

    public Identification getIdentification() {
        return identification;
    }
}
