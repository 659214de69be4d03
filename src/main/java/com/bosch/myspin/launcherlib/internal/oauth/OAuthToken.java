/*
 * Holds one access token, its refresh token and an expiration time, and converts them to and from
 * a flat JSON object with the keys accessToken, refreshToken and expirationTime. toJson and
 * fromJson use the same keys, so a string written by toJson reads back into the same values.
 */
package com.bosch.myspin.launcherlib.internal.oauth;

import org.json.JSONException;
import org.json.JSONObject;

class OAuthToken {
    private String accessToken;
    private String refreshToken;
    private long expirationTime;

    OAuthToken(String accessToken, String refreshToken, long expirationTime) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expirationTime = expirationTime;
    }

    /**
     * getString and getLong throw JSONException when a key is missing, so a partial object yields
     * no token.
     */
    static OAuthToken fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        String accessToken = object.getString("accessToken");
        String refreshToken = object.getString("refreshToken");
        long expirationTime = object.getLong("expirationTime");
        return new OAuthToken(accessToken, refreshToken, expirationTime);
    }

    String getAccessToken() {
        return accessToken;
    }

    void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    String getRefreshToken() {
        return refreshToken;
    }

    void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    long getExpirationTime() {
        return expirationTime;
    }

    void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // JSONObject.put drops a key whose value is null, so a null token is not written and
        // reading that string back fails in fromJson.
        object.put("accessToken", accessToken);
        object.put("refreshToken", refreshToken);
        object.put("expirationTime", expirationTime);
        return object.toString();
    }
}
