/*
 * Turns a UTF-8 JSON whitelist document into a Whitelist model by streaming it once through an
 * android.util.JsonReader. Parsing is recursive descent: each private parse method consumes
 * exactly one JSON value, an object or an array, and returns the matching model object, so the
 * reader's position is shared state that every method must leave just past the value it was given.
 * Inside objects, keys may come in any order. Unknown keys are skipped, and absent keys leave the
 * local defaults in place. The public entry point owns the reader and closes it, together with the
 * stream, when parsing ends.
 */
package com.bosch.myspin.keyboardlib;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless helper with only static methods; every call works on the JsonReader it is handed, so
 * one reader must not be shared across threads.
 */
public class WhitelistParser {

    /**
     * Wraps the stream in a UTF-8 InputStreamReader, so the caller's stream must hold UTF-8 bytes.
     * Any IOException, or any IllegalStateException or NumberFormatException that JsonReader
     * raises on a malformed or mistyped value, propagates to the caller.
     */
    public static Whitelist parseWhitelist(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readWhitelist(reader);
        } finally {
            // Closing the JsonReader also closes the InputStreamReader and the caller's stream, on
            // success and on failure alike, so the caller cannot reuse the stream afterwards.
            reader.close();
        }
    }

    /**
     * Collects the top-level fields into locals and builds the Whitelist only after the whole
     * object is read. An absent key leaves its field null, or 0 for lastUpdated, and that value
     * reaches the setter unchanged.
     */
    private static Whitelist readWhitelist(JsonReader reader) throws IOException {
        StructInfo structInfo = null;
        ResponseInfo responseInfo = null;
        Set<UpdatedApp> updatedAppsSet = null;
        Set<Region2> regionListSet = null;
        long lastUpdated = 0L;
        Set<Category> categoriesSet = null;
        String whitelistName = null;
        String customer = null;

        // The document root must be a JSON object; an array or a literal root makes beginObject
        // throw IllegalStateException.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "structInfo":
                    structInfo = parseStructInfo(reader);
                    break;
                case "responseInfo":
                    // The structInfo handed on is whatever has been read so far. If "structInfo"
                    // appears later in the document than this key, null is passed here.
                    responseInfo = parseResponseInfo(reader, structInfo);
                    break;
                case "updatedApps":
                    updatedAppsSet = parseUpdatedApps(reader, structInfo);
                    break;
                case "regionLists":
                    regionListSet = parseRegionLists(reader, structInfo);
                    break;
                case "lastUpdated":
                    lastUpdated = reader.nextLong();
                    break;
                case "categories":
                    categoriesSet = parseCategories(reader, structInfo);
                    break;
                case "whitelistName":
                    whitelistName = reader.nextString();
                    break;
                case "customer":
                    customer = reader.nextString();
                    break;
                // skipValue consumes the whole value, including any nested object or array, so
                // unknown keys never leave the reader mid-value for the next nextName call.
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // structInfo may still be null here if the document had no "structInfo" key.
        Whitelist result = new Whitelist(structInfo);
        result.setResponseInfo(responseInfo);
        result.setUpdatedApps(updatedAppsSet);
        result.setRegionLists(regionListSet);
        result.setLastUpdated(lastUpdated);
        result.setCategories(categoriesSet);
        result.setWhitelistName(whitelistName);
        result.setCustomer(customer);

        return result;
    }

    /**
     * Reads the format version pair. A missing component defaults to 0, so {"majorVersion":2}
     * yields version 2.0.
     */
    private static StructInfo parseStructInfo(JsonReader reader) throws IOException {
        int majorVersion = 0;
        int minorVersion = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "majorVersion":
                    majorVersion = reader.nextInt();
                    break;
                case "minorVersion":
                    minorVersion = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return new StructInfo(majorVersion, minorVersion);
    }

    /**
     * statusId defaults to 0 when absent. statusText is applied only when present, so an absent
     * text leaves whatever the ResponseInfo constructor set.
     */
    private static ResponseInfo parseResponseInfo(JsonReader reader, StructInfo structInfo) throws IOException {
        int statusId = 0;
        String statusText = null;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "statusId":
                    statusId = reader.nextInt();
                    break;
                case "statusText":
                    statusText = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        ResponseInfo result = new ResponseInfo(statusId);
        // Skipping the setter on null keeps the constructor's own default for the status text
        // instead of overwriting it with null.
        if (statusText != null) {
            result.setStatusText(statusText);
        }
        return result;
    }

    /**
     * An empty JSON array gives an empty set, while a missing "updatedApps" key leaves the field
     * null in readWhitelist. Whether equal entries collapse depends on UpdatedApp's equality.
     */
    private static Set<UpdatedApp> parseUpdatedApps(JsonReader reader, StructInfo structInfo) throws IOException {
        Set<UpdatedApp> result = new HashSet<>();
        reader.beginArray();
        while (reader.hasNext()) {
            UpdatedApp app = parseUpdatedApp(reader);
            result.add(app);
        }
        reader.endArray();
        return result;
    }

    /**
     * appInfo stays null if the entry has no "appInfo" key, and availableSince defaults to 0 when
     * absent.
     */
    private static UpdatedApp parseUpdatedApp(JsonReader reader) throws IOException {
        AppInfo appInfo = null;
        long availableSince = 0L;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "appInfo":
                    appInfo = parseAppInfo(reader);
                    break;
                case "availableSince":
                    availableSince = reader.nextLong();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        UpdatedApp result = new UpdatedApp(appInfo);
        result.setAvailableSince(availableSince);
        return result;
    }

    /**
     * The six constructor arguments default to 0 or the empty string, so the constructor never
     * receives null for them. The optional fields default to null, so absent and empty remain
     * distinguishable.
     */
    private static AppInfo parseAppInfo(JsonReader reader) throws IOException {
        int id = 0;
        String appId = "";
        String name = "";
        String description = "";
        String downloadId = "";
        String icon = "";
        AppProperties properties = null;
        String company = null;
        Set<String> unsupportedVersions = null;
        String launchUrl = null;
        Set<I18nName> i18nNames = null;
        Set<I18nName> i18nDescriptions = null;
        int appType = 0;
        Set<AllowedVehicle> allowedVehicles = null;
        String osVersionBlacklist = null;
        String tile = null;
        // Boxed Integers let a missing textColor, iconId or tileId stay distinct from an explicit
        // 0; they are applied only when non-null further down.
        Integer textColor = null;
        Integer iconId = null;
        Integer tileId = null;
        WebAppProperties webAppProperties = null;
        boolean integratedIcon = false;
        Set<OAuthProvider> oAuthProviders = null;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "id":
                    id = reader.nextInt();
                    break;
                case "appId":
                    appId = reader.nextString();
                    break;
                case "appType":
                    appType = reader.nextInt();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "desc":
                    description = reader.nextString();
                    break;
                case "downloadIdentifier":
                    downloadId = reader.nextString();
                    break;
                case "icon":
                    icon = reader.nextString();
                    break;
                case "properties":
                    properties = parseProperties(reader);
                    break;
                case "company":
                    company = reader.nextString();
                    break;
                case "unsupportedVersions":
                    unsupportedVersions = parseUnsupportedVersions(reader);
                    break;
                case "launchUrl":
                    launchUrl = reader.nextString();
                    break;
                case "i18nNames":
                    i18nNames = parseI18nNames(reader);
                    break;
                case "i18nDescriptions":
                    i18nDescriptions = parseI18nNames(reader);
                    break;
                case "allowedVehicleData":
                    allowedVehicles = parseAllowedVehicleData(reader);
                    break;
                case "osVersionBlacklist":
                    osVersionBlacklist = reader.nextString();
                    break;
                case "tile":
                    tile = reader.nextString();
                    break;
                case "textColor":
                    // nextInt throws NumberFormatException if the value does not fit exactly into
                    // an int, for example 4294967295 or 1.5.
                    textColor = reader.nextInt();
                    break;
                case "iconId":
                    iconId = reader.nextInt();
                    break;
                case "tileId":
                    tileId = reader.nextInt();
                    break;
                case "webAppProperties":
                    webAppProperties = parseWebAppProperties(reader);
                    break;
                case "integratedIcon":
                    // The flag is encoded as a number: 0 gives false and any other integer, such
                    // as 1 or 2, gives true. A JSON true or false literal here makes nextInt throw
                    // IllegalStateException.
                    integratedIcon = reader.nextInt() == 0 ? false : true;
                    break;
                // The key is singular, but its value must be an array of provider objects.
                case "oAuthProvider":
                    oAuthProviders = parseOAuthProviders(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        AppInfo result = new AppInfo(id, appId, name, description, downloadId, icon);
        // A missing "appType" passes 0 to AppType.fromValue.
        result.setAppType(AppType.fromValue(appType));
        result.setAllowedVehicleData(allowedVehicles);
        result.setCompany(company);
        result.setI18nDescriptions(i18nDescriptions);
        result.setI18nNames(i18nNames);
        result.setIntegratedIcon(integratedIcon);
        result.setLaunchUrl(launchUrl);
        result.setProperties(properties);
        result.setUnsupportedVersions(unsupportedVersions);
        result.setOsVersionBlacklist(osVersionBlacklist);
        result.setTile(tile);
        // Only an explicitly present color is applied; otherwise the AppInfo keeps its own
        // default.
        if (textColor != null) {
            result.setTextColor(textColor);
        }
        if (iconId != null) {
            result.setIconId(iconId);
        }
        if (tileId != null) {
            result.setTileId(tileId);
        }
        result.setWebAppProperties(webAppProperties);
        result.setOAuthProviders(oAuthProviders);
        return result;
    }

    /**
     * Each of the three flags uses the same numeric encoding as integratedIcon: 0 gives false,
     * anything else gives true, and absent gives false.
     */
    private static AppProperties parseProperties(JsonReader reader) throws IOException {
        boolean whileMoving = false;
        boolean virtualApp = false;
        boolean navigation = false;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "whileMoving":
                    whileMoving = reader.nextInt() == 0 ? false : true;
                    break;
                case "virtualApp":
                    virtualApp = reader.nextInt() == 0 ? false : true;
                    break;
                case "navigation":
                    navigation = reader.nextInt() == 0 ? false : true;
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return new AppProperties(whileMoving, virtualApp, navigation);
    }

    /**
     * Version strings are kept as given, and repeated strings collapse in the set, so
     * ["1.0","1.0"] becomes {"1.0"}.
     */
    private static Set<String> parseUnsupportedVersions(JsonReader reader) throws IOException {
        Set<String> result = new HashSet<>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(reader.nextString());
        }
        reader.endArray();
        return result;
    }

    /**
     * Used for app names, app descriptions and category names alike, since all three share the
     * code/text/variant entry shape.
     */
    private static Set<I18nName> parseI18nNames(JsonReader reader) throws IOException {
        Set<I18nName> result = new HashSet<>();
        reader.beginArray();
        while (reader.hasNext()) {
            I18nName i18n = parseI18nName(reader);
            result.add(i18n);
        }
        reader.endArray();
        return result;
    }

    /**
     * Missing fields default to the empty string, so I18nName never receives null from here.
     */
    private static I18nName parseI18nName(JsonReader reader) throws IOException {
        String code = "";
        String text = "";
        String variant = "";

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "code":
                    code = reader.nextString();
                    break;
                case "text":
                    text = reader.nextString();
                    break;
                case "variant":
                    variant = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        I18nName result = new I18nName(code, text);
        // Even an absent variant is set explicitly, as the empty string.
        result.setVariant(variant);
        return result;
    }

    private static Set<AllowedVehicle> parseAllowedVehicleData(JsonReader reader) throws IOException {
        Set<AllowedVehicle> result = new HashSet<>();
        reader.beginArray();
        while (reader.hasNext()) {
            AllowedVehicle v = parseAllowedVehicle(reader);
            result.add(v);
        }
        reader.endArray();
        return result;
    }

    /**
     * key is read as a long, so values beyond the int range, e.g. 5000000000, are accepted. urgent
     * uses the 0 / non-zero numeric flag encoding.
     */
    private static AllowedVehicle parseAllowedVehicle(JsonReader reader) throws IOException {
        long key = 0;
        boolean urgent = false;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "key":
                    key = reader.nextLong();
                    break;
                case "urgent":
                    urgent = reader.nextInt() == 0 ? false : true;
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return new AllowedVehicle(key, urgent);
    }

    /**
     * The same array-to-set loop as the other collection parsers; an empty array yields an empty
     * set rather than null.
     */
    private static Set<Region2> parseRegionLists(JsonReader reader, StructInfo structInfo) throws IOException {
        Set<Region2> result = new HashSet<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Region2 region = parseRegion(reader);
            result.add(region);
        }
        reader.endArray();
        return result;
    }

    /**
     * apps starts as an empty list, so a region without an "apps" key still hands Region2 a
     * non-null list. A list keeps the JSON order and any repeated ids.
     */
    private static Region2 parseRegion(JsonReader reader) throws IOException {
        String code = "";
        List<Integer> apps = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "code":
                    code = reader.nextString();
                    break;
                case "apps":
                    // If "apps" appears twice, this assignment keeps only the last array, whereas
                    // parseCategory merges repeated arrays.
                    apps = parseIntList(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        Region2 region = new Region2(code);
        region.setApps(apps);
        return region;
    }

    /**
     * Order and duplicates are preserved, so [3,3,5] stays [3,3,5]. An element that is not an
     * exact int makes nextInt throw NumberFormatException.
     */
    private static List<Integer> parseIntList(JsonReader reader) throws IOException {
        List<Integer> result = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(reader.nextInt());
        }
        reader.endArray();
        return result;
    }

    private static Set<Category> parseCategories(JsonReader reader, StructInfo structInfo) throws IOException {
        Set<Category> result = new HashSet<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Category category = parseCategory(reader);
            result.add(category);
        }
        reader.endArray();
        return result;
    }

    /**
     * Category app ids go into a set, so [3,3,5] becomes {3,5}. i18nNames stays null when the key
     * is absent.
     */
    private static Category parseCategory(JsonReader reader) throws IOException {
        String name = "";
        Set<Integer> apps = new HashSet<>();
        Set<I18nName> i18nNames = null;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "name":
                    name = reader.nextString();
                    break;
                case "apps":
                    // addAll merges rather than replaces, so two "apps" keys in one category
                    // contribute the union of their ids.
                    apps.addAll(parseIntList(reader));
                    break;
                case "i18nNames":
                    i18nNames = parseI18nNames(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        Category result = new Category(name);
        result.setApps(apps);
        result.setI18nNames(i18nNames);
        return result;
    }

    /**
     * A WebAppProperties instance is always built once the key is present, even for {}. In that
     * case all four fields are set to null.
     */
    private static WebAppProperties parseWebAppProperties(JsonReader reader) throws IOException {
        String appUrl = null;
        String username = null;
        String passwd = null;
        String nativeId = null;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "appUrl":
                    appUrl = reader.nextString();
                    break;
                case "username":
                    username = reader.nextString();
                    break;
                case "password":
                    // The JSON key is "password", while the local variable is named passwd.
                    passwd = reader.nextString();
                    break;
                case "nativeId":
                    nativeId = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        WebAppProperties result = new WebAppProperties();
        result.setAppUrl(appUrl);
        result.setUsername(username);
        result.setPassword(passwd);
        result.setNativeId(nativeId);
        return result;
    }

    /**
     * Every value must be a string or a number. Numbers are returned in their string form by
     * nextString, while a boolean, null, object or array value throws IllegalStateException. A
     * repeated key keeps its last value.
     */
    private static Map<String, String> parseStringMap(JsonReader reader) throws IOException {
        Map<String, String> result = new HashMap<String, String>();

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            String value = reader.nextString();
            result.put(key, value);
        }
        reader.endObject();

        return result;
    }

    /**
     * Unknown keys are skipped, and repeated "properties" objects are merged into one map, with
     * later keys overwriting earlier ones.
     */
    private static OAuthProvider parseOAuthProvider(JsonReader reader) throws IOException {
        String name = null;
        String authorizeURL = null;
        String accessTokenURL = null;
        String revokeTokenURL = null;
        String scope = null;
        Map<String, String> properties = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "name":
                    name = reader.nextString();
                    break;
                case "authorizeURL":
                    authorizeURL = reader.nextString();
                    break;
                case "accessTokenURL":
                    accessTokenURL = reader.nextString();
                    break;
                case "revokeTokenURL":
                    revokeTokenURL = reader.nextString();
                    break;
                case "scope":
                    scope = reader.nextString();
                    break;
                case "properties":
                    properties.putAll(parseStringMap(reader));
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        OAuthProvider result = new OAuthProvider();
        result.setName(name);
        result.setAuthorizeUrl(authorizeURL);
        result.setAccessTokenUrl(accessTokenURL);
        result.setRevokeTokenUrl(revokeTokenURL);
        result.setScope(scope);
        // An empty map is stored as null, so "properties": {} and a missing "properties" key
        // produce the same provider.
        result.setProperties(properties.isEmpty() ? null : properties);
        return result;
    }

    /**
     * Each array element must be an object; a non-object entry makes parseOAuthProvider's
     * beginObject throw IllegalStateException.
     */
    private static Set<OAuthProvider> parseOAuthProviders(JsonReader reader) throws IOException {
        Set<OAuthProvider> result = new HashSet<>();
        reader.beginArray();
        while (reader.hasNext()) {
            OAuthProvider provider = parseOAuthProvider(reader);
            result.add(provider);
        }
        reader.endArray();
        return result;
    }
}
