// Stands in for the cloud client library's whitelist reader (cloud client core).
package com.bosch.myspin.keyboardlib;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads whitelists sent by the cloud. They come in the JSON form of the bundled whitelist
 * (see WhitelistParser), with "responseInfo" carrying the status of the update.
 */
public class BaseWhitelistHandler {

    private static final Gson GSON = new Gson();

    /**
     * Reads the bytes into the given whitelist.
     *
     * @throws ThriftException if the bytes are no whitelist
     */
    public static void deserialize(byte[] bytes, Whitelist target) throws ThriftException {
        Whitelist read;
        try {
            read = read(bytes);
        } catch (IOException | RuntimeException e) {
            throw new ThriftException("Couldn't read whitelist: " + e.getMessage(), e);
        }
        target.setStructInfo(read.getStructInfo());
        target.setResponseInfo(read.getResponseInfo());
        target.setUpdatedApps(read.getUpdatedApps());
        target.setRegionLists(read.getRegionLists());
        target.setLastUpdated(read.getLastUpdated());
        target.setCategories(read.getCategories());
        target.setWhitelistName(read.getWhitelistName());
        target.setCustomer(read.getCustomer());
    }

    /**
     * Reads a whitelist in its JSON form: WhitelistParser reads it, then each app (by its "id")
     * gets the fields the parser leaves out.
     */
    static Whitelist read(byte[] bytes) throws IOException {
        Whitelist whitelist = WhitelistParser.parseWhitelist(new ByteArrayInputStream(bytes));
        JsonObject json = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
        Map<Integer, JsonObject> apps = new HashMap<>();
        if (json.has("updatedApps")) {
            for (JsonElement app : json.getAsJsonArray("updatedApps")) {
                JsonObject info = app.getAsJsonObject().getAsJsonObject("appInfo");
                if (info != null && info.has("id")) {
                    apps.put(info.get("id").getAsInt(), info);
                }
            }
        }
        if (whitelist.getUpdatedApps() != null) {
            for (UpdatedApp app : whitelist.getUpdatedApps()) {
                if (app.getAppInfo() != null && apps.containsKey(app.getAppInfo().getId())) {
                    app.getAppInfo().read(apps.get(app.getAppInfo().getId()));
                }
            }
        }
        return whitelist;
    }
}
