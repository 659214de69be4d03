// Stands in for the cloud client library's OAuth provider entry of an app (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * An OAuth provider of a web app as handed to the launcher.
 */
public class OAuthProviderInfo {

    private final String id;
    private final String name;
    private final String clientId;
    private final String authorizationUrl;
    private final String tokenUrl;
    private final String redirectUri;
    private final String scope;
    private final String logoutUrl;

    public OAuthProviderInfo(String id, String name, String clientId, String authorizationUrl, String tokenUrl,
            String redirectUri, String scope, String logoutUrl) {
        this.id = id;
        this.name = name;
        this.clientId = clientId;
        this.authorizationUrl = authorizationUrl;
        this.tokenUrl = tokenUrl;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.logoutUrl = logoutUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getScope() {
        return scope;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }
}
