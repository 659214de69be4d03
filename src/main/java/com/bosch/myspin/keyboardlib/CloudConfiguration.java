/*
 * Reads the cloud settings bundled as Android resources: region URL lists, cloud URL, client
 * credentials, endpoint, enable flags, whitelist descriptors and the encoder path. One instance is
 * kept per process and holds only the application context, so resource lookups do not depend on
 * the caller's lifecycle. Whitelist descriptors are parsed from JSON strings on first request and
 * cached in a list. The encoder path either comes straight from a string resource or from
 * extracting a native library at call time, depending on a boolean resource.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.util.Log;

import com.bosch.myspin.launcherlib.Region;
import com.bosch.myspin.launcherlib.ResourceIds;
import com.bosch.myspin.launcherlib.internal.WhitelistEntry;
import com.bosch.myspin.launcherlib.internal.cloud.config.avencoder.AVEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration
 */
public class CloudConfiguration {
    private Context context;
    private List<WhitelistEntry> whitelists;
    private static CloudConfiguration instance;

    private CloudConfiguration(final Context context) {
        // Only the application context is kept, so the singleton does not hold on to the activity
        // or service that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static CloudConfiguration getInstance(final Context context) {
        // The first caller's context creates the instance; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new CloudConfiguration(context);
        }
        return instance;
    }

    public String[] getRegionStrings(final Region region) {
        // The country code is compared with China's, ignoring case; a match selects the separate
        // China URL array and every other region gets the default array.
        if (region.getCountryCode().equalsIgnoreCase(Locale.CHINA.getCountry())) {
            return context.getResources().getStringArray(ResourceIds.ArrayIds.chinaRegionUrls);
        } else {
            return context.getResources().getStringArray(ResourceIds.ArrayIds.regionUrls);
        }
    }

    public String getCloudUrl() {
        return context.getResources().getString(ResourceIds.StringIds.cloudUrl);
    }

    public String getClientId() {
        return context.getString(ResourceIds.StringIds.clientId);
    }

    public List<WhitelistEntry> getWhitelists() {
        // The list is built only on the first call and reused afterwards; an entry whose JSON
        // fails to parse is logged and skipped, so the list can be shorter than the resource
        // array.
        if (whitelists == null) {
            whitelists = new ArrayList<>();
            String[] whitelistEntries = context.getResources().getStringArray(ResourceIds.ArrayIds.whitelists);
            for (String whitelistEntry : whitelistEntries) {
                try {
                    whitelists.add(parseWhitelist(whitelistEntry));
                } catch (JSONException e) {
                    Log.w("CloudConfiguration", "Couldn't load whitelist", e);
                }
            }
        }
        return whitelists;
    }

    public String getClientSecret() {
        return context.getString(ResourceIds.StringIds.clientSecret);
    }


    private WhitelistEntry parseWhitelist(final String whitelistString) throws JSONException {
        // Escaped quotes (a backslash followed by a quote) in the resource text become plain
        // quotes before parsing, so {\"whitelistName\":...} turns into valid JSON
        // {"whitelistName":...}.
        String unescapedString = whitelistString.replaceAll("\\\\\"", "\"");
        JSONObject object = new JSONObject(unescapedString);
        String name = object.getString("whitelistName");
        String displayName = object.getString("displayName");
        JSONArray optionsArray = object.getJSONArray("options");
        // The options array becomes a bit mask: "touch" sets 1 and "focus" sets 2, other strings
        // are ignored, so ["touch","focus"] gives 3 and an empty array gives 0.
        int options = 0;
        for (int i = 0; i < optionsArray.length(); i++) {
            String currentOption = optionsArray.getString(i);
            if ("touch".equals(currentOption)) {
                options |= 1;
            } else if ("focus".equals(currentOption)) {
                options |= 2;
            }
        }
        return new WhitelistEntry(name, displayName, options);
    }

    public String getEndpoint() {
        return context.getString(ResourceIds.StringIds.endpoint);
    }

    public boolean isCloudEnabled() {
        return context.getResources().getBoolean(ResourceIds.BoolIds.cloudEnabled);
    }

    public String getEncoderPath() {
        // When the load flag is set, the library is extracted on every call and that result is
        // returned, which is null if extraction threw IOException; otherwise the configured path
        // string is used.
        if (context.getResources().getBoolean(ResourceIds.BoolIds.loadEncoder)) {
            return loadAudioEncoder(context);
        }
        return context.getString(ResourceIds.StringIds.encoderPath);
    }

    private String loadAudioEncoder(final Context context) {
        AVEncoder encoder = new AVEncoder(context);
        String encoderResult = null;
        try {
            encoderResult = encoder.extractEncoder("encoder/libvencoder.so");
        } catch (IOException e) {
            Log.e("MySpin:AVEncoder", "Couldn't load audio/video encoder!", e);
        }
        return encoderResult;
    }
}
